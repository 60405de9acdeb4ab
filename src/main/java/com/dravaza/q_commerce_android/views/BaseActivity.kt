package com.dravaza.q_commerce_android.views

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dravaza.q_commerce_android.R

/**
 * Shows one page at a time in a frame. Subclasses give their own layout and frame, or null for
 * layout_base with frame_base.
 */
abstract class BaseActivity : AppCompatActivity() {
    abstract var baseLayoutId: Int?
    abstract var baseFrameId: Int?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(baseLayoutId ?: R.layout.layout_base)
    }

    /**
     * Shows the page in the frame. The first page is the root; every later one goes on the back
     * stack, so popBack returns to the page before it. Showing the page already shown does nothing.
     */
    fun changeFragment(fragment: Fragment, tag: String) {
        val frameId = baseFrameId ?: R.id.frame_base
        val current = supportFragmentManager.findFragmentById(frameId)
        if (current === fragment || supportFragmentManager.isStateSaved) return
        val transaction = supportFragmentManager.beginTransaction().replace(frameId, fragment, tag)
        if (current != null) transaction.addToBackStack(tag)
        transaction.commit()
    }

    /**
     * Back to the page before; with none left, the activity closes.
     */
    open fun popBack() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    /**
     * An alert with the message and OK, and Cancel when showCancel; each button closes it and then
     * runs its action.
     */
    fun customAlertOn(message: String, showCancel: Boolean, confirm: (() -> Unit)?, cancel: (() -> Unit)?) {
        showAlert(R.layout.dialog_alert, message, showCancel, confirm, cancel)
    }

    protected fun showAlert(layoutId: Int, message: String, showCancel: Boolean, confirm: (() -> Unit)?, cancel: (() -> Unit)?) {
        if (isFinishing || isDestroyed) return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(layoutId)
        dialog.findViewById<TextView>(R.id.text_content).text = message
        dialog.findViewById<TextView>(R.id.text_confirm).setOnClickListener {
            dialog.dismiss()
            confirm?.invoke()
        }
        dialog.findViewById<TextView>(R.id.text_cancel).apply {
            visibility = if (showCancel) View.VISIBLE else View.GONE
            setOnClickListener {
                dialog.dismiss()
                cancel?.invoke()
            }
        }
        dialog.show()
    }
}
