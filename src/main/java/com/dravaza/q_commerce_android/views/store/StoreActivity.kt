/*
 * Hosts one of two web store fragments, chosen in onStart from the launch intent's string extras:
 * "TB" in tbGoogleSwitch picks Map8StoreFragment and any other value picks StoreFragment, while
 * "true" in isShowDetail is passed to both. finish repeats the same check to release the fragment
 * that was shown. progressOn shows a dialog that is built on first use, and progressOff closes it
 * after a delay through a shared handler and runnable. While the activity is resumed, a receiver
 * listens for a global broadcast and asks the user to log in again when its method extra is
 * "relogin".
 */
package com.dravaza.q_commerce_android.views.store

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.utils.webviewmanager.WebViewManager
import com.dravaza.q_commerce_android.views.BaseActivity
import com.dravaza.q_commerce_android.views.login.LoginActivity

class StoreActivity : BaseActivity() {
    /**
     * Built on the first progressOn and reused; onDestroy dismisses it and sets it back to null.
     */
    var progressDialog: Dialog? = null
    val storeFragment = StoreFragment()

    var storeFragmentV2 = Map8StoreFragment()
    /**
     * Posts the delayed dismiss. progressOn and onDestroy remove the pending runnable, so a late
     * progressOff cannot close a dialog that was reopened since.
     */
    private val mHandlerProgressOff = Handler()

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so relogin broadcasts are handled
        // only while the activity is in the foreground.
        ContextCompat.registerReceiver(this,
            mBroadcastReceiver, IntentFilter("com.qcommerce.global.broadcast"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebViewManager.getInstance(this).initial()
    }

    override var baseFrameId: Int?
        get() = null
        set(value) {}

    override var baseLayoutId: Int?
        get() = null
        set(value) {}

    override fun onStart() {
        super.onStart()
        // Throws if the activity was started without extras.
        val bundle = intent.extras!!
        val tb = bundle.getString("tbGoogleSwitch")
        val showDetail = bundle.getString("isShowDetail")
        if(showDetail == "true") {
           // Set before changeFragment, so the fragment reads it when its view is created.
           storeFragmentV2.isShowDetail = true
           storeFragment.isShowDetail = true
        }
        // A missing extra becomes the text "null", which selects storeFragment.
        val switch = tb.toString()
        if(switch == "TB") {
            changeFragment(storeFragmentV2, "STORE")
        }else {
            changeFragment(storeFragment, "STORE")
        }
    }

    private val runProgressOff: Runnable = Runnable {
        handleProgressOff()
    }

    /**
     * Cancels any pending delayed dismiss first, so a progressOff quickly followed by progressOn
     * leaves the dialog up.
     */
    fun progressOn(withClose: Boolean = false) {
        runOnUiThread {
            mHandlerProgressOff.removeCallbacks(runProgressOff)
            if (progressDialog == null) {
                progressDialog = Dialog(this)
                progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog!!.setCancelable(false)
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setContentView(R.layout.layout_progress)
            }
            with (progressDialog) {
                val txt_close = this?.findViewById<TextView>(R.id.txt_close)
                // Close dismisses the dialog and ends the whole activity.
                txt_close?.setOnClickListener {
                    progressDialog!!.dismiss()
                    finish()
                }
                if (withClose) {
                    txt_close?.visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the close view's space in the layout.
                    txt_close?.visibility = View.INVISIBLE
                }

            }
            if (progressDialog != null && !progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        }

    }

    fun progressOff() {
        // runProgressOff dismisses the dialog after Constants.DELAY_PROGRESSOFF_SECOND, unless
        // progressOn removes it first.
        mHandlerProgressOff.postDelayed(runProgressOff, Constants.DELAY_PROGRESSOFF_SECOND)
    }

    fun handleProgressOff() {
        runOnUiThread {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action == "com.qcommerce.global.broadcast") {
                    val extras = intent.extras
                    if (extras != null) {
                        val method = extras["method"]
                        // Other method values are ignored.
                        if (method != null && method == "relogin") {
                            reLoginAlert()
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mBroadcastReceiver)
    }


    override fun onDestroy() {
        super.onDestroy()
        WebViewManager.release(this)
        mHandlerProgressOff.removeCallbacks(runProgressOff)
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    private fun reLoginAlert() {
        runOnUiThread {
            // Confirming logs the user out, opens LoginActivity and closes this activity.
            customAlertOn("請重新進行登入", false, confirm = {
                UserInfoManager.getInstance().logout(this@StoreActivity)
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                this@StoreActivity.finish()
            }, cancel = null
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity here, and the event still goes on to the superclass
            // handler.
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        super.finish()
        // Repeats the onStart check, so resources are released for the fragment that was shown.
        val bundle = intent.extras!!
        val tb = bundle.getString("tbGoogleSwitch")
        val switch = tb.toString()
        if(switch == "TB") {
            storeFragmentV2.destoryResources()
        } else {
            storeFragment.destoryResources()
        }
    }
}
