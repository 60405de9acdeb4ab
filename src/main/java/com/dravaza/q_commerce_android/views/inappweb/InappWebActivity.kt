/*
 * Hosts an InappWebFragment and passes it the URL and content asset id from the launching intent's
 * extras. onCreate reads the extras and initialises the WebViewManager, onStart hands the values
 * to the fragment and shows it, and onDestroy releases the manager and the dialog. A reused,
 * non-cancelable progress dialog is shown on the UI thread and hidden after a delay through a
 * handler.
 */
package com.dravaza.q_commerce_android.views.inappweb

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.TextView

import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.webviewmanager.WebViewManager
import com.dravaza.q_commerce_android.views.BaseActivity

class InappWebActivity : BaseActivity() {

    val inappWebFragment = InappWebFragment()

    var openUrl: String? = null
    var contentassetId: String? = null

    var progressDialog: Dialog? = null

    /**
     * Uses the looper of the constructing thread; runProgressOff is the only runnable posted to
     * it, so removeCallbacks cancels a pending hide.
     */
    private val mHandlerProgressOff = Handler()
    private val runProgressOff = Runnable {
        handleProgressOff()
    }

    /**
     * Cancels any pending hide first, so a call right after progressOff keeps the dialog up. The
     * close text finishes the activity and is shown only when withClose is true.
     */
    fun progressOn(
        withClose: Boolean = false,
    ) {
        this.runOnUiThread {
            mHandlerProgressOff.removeCallbacks(runProgressOff)
            if (progressDialog == null) {
                progressDialog = Dialog(this)
                progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog!!.setCancelable(false)
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setContentView(R.layout.layout_progress)
            }
            progressDialog!!.findViewById<TextView>(R.id.txt_close).also { tvClose ->
                tvClose.setOnClickListener {
                    progressDialog!!.dismiss()
                    finish()
                }
                tvClose.visibility = when (withClose) {
                    true -> View.VISIBLE
                    else -> View.INVISIBLE
                }
            }
            progressDialog!!.show()
        }
    }

    /**
     * postDelayed takes milliseconds, so the constant is read as milliseconds despite its name.
     */
    fun progressOff() {
        mHandlerProgressOff.postDelayed(runProgressOff, Constants.DELAY_PROGRESSOFF_SECOND)
    }

    /**
     * Does nothing when the dialog was never built or is already hidden.
     */
    fun handleProgressOff() {
        this.runOnUiThread {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Back finishes the activity and still passes the event on to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                this.finish()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Missing keys leave the fields null, and they are set before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        this.intent.extras?.also { extras ->
            extras.containsKey("openUrl").also { isContainsKey ->
                if (isContainsKey) {
                    this.openUrl = extras.getString("openUrl")
                }
            }
            extras.containsKey("contentassetId").also { isContainsKey ->
                if (isContainsKey) {
                    this.contentassetId = extras.getString("contentassetId")
                }
            }
        }
        super.onCreate(savedInstanceState)
        WebViewManager.getInstance(this).initial()
    }

    override fun onStart() {
        super.onStart()
        // Null values become empty strings.
        inappWebFragment.setOpenUrl(this@InappWebActivity.openUrl ?: "")
        inappWebFragment.setContentAssetId(this@InappWebActivity.contentassetId ?: "")
        this.changeFragment(this@InappWebActivity.inappWebFragment, "INAPPWEB")
    }

    override fun onDestroy() {
        super.onDestroy()
        WebViewManager.release(this)
        // Ensures that no delayed hide or showing dialog outlives the activity.
        mHandlerProgressOff.removeCallbacks(runProgressOff)
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Both properties always read as null and ignore any assignment.
     */
    override var baseFrameId: Int?
        get() = null
        set(value) {}
    override var baseLayoutId: Int?
        get() = null
        set(value) {}

}
