/*
 * Hosts the order-tracking web fragment and a single reusable progress dialog. onCreate
 * initializes the WebViewManager for this activity and onDestroy releases it, while onStart hands
 * the same TrackingFragment instance to changeFragment under the tag "TRACKING". progressOn
 * cancels any pending delayed dismissal before showing the dialog, so a progressOff followed
 * quickly by progressOn keeps the dialog visible. onDestroy removes the pending runnable and
 * dismisses the dialog before dropping the reference.
 */
package com.dravaza.q_commerce_android.views.ongoing

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.TextView
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.webviewmanager.WebViewManager
import com.dravaza.q_commerce_android.views.BaseActivity

class TrackingActivity : BaseActivity() {

    var progressDialog: Dialog? = null
    val trackingFg = TrackingFragment()
    private val mHandlerProgressOff = Handler()
    private val runProgressOff = Runnable { handleProgressOff() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebViewManager.getInstance(this).initial()
    }

    override fun onDestroy() {
        super.onDestroy()
        WebViewManager.release(this)
        mHandlerProgressOff.removeCallbacks(runProgressOff)
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so changeFragment is called again each
        // time with the same fragment instance.
        changeFragment(trackingFg, "TRACKING")
    }

    fun progressOn(withClose: Boolean = false) {
        runOnUiThread {
            mHandlerProgressOff.removeCallbacks(runProgressOff)
            // The dialog is built only once and reused, so later calls only refresh the close
            // button and call show.
            if (progressDialog == null) {
                progressDialog = Dialog(this)
                progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog!!.setCancelable(false)
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setContentView(R.layout.layout_progress)
            }
            progressDialog!!.findViewById<TextView>(R.id.txt_close).apply {
                // setCancelable(false) blocks back-button and outside-touch dismissal, so this
                // text view is the only way for the user to close the dialog.
                setOnClickListener { progressDialog!!.dismiss() }
                visibility = if (withClose) View.VISIBLE else View.INVISIBLE
            }
            progressDialog!!.show()
        }
    }

    // Dismisses the progress dialog after a short delay
    fun progressOff() {
        mHandlerProgressOff.postDelayed(runProgressOff, Constants.DELAY_PROGRESSOFF_SECOND)
    }

    fun handleProgressOff() {
        runOnUiThread {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Both getters return null whatever is assigned, because the setters discard their value.
     */
    override var baseLayoutId: Int?
        get() = null
        set(value) {}

    override var baseFrameId: Int?
        get() = null
        set(value) {}
}
