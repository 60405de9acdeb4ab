/*
 * Hosts the sign-in flow's pages in layout_base's frame, since both overrides return null. Pages
 * call the go methods to move between screens: the sign-up and reset pages are pushed above the
 * sign-in page, and pop2Root clears them back to it. progressOn and progressOff share one dialog
 * and one pending Runnable, so calling progressOn soon after progressOff cancels the close.
 */
package com.dravaza.q_commerce_android.views.login

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.views.BaseActivity
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.inappweb.InappWebActivity

/**
 * Sign-in first; sign-up (phone verification, then the form) and the password reset go on top of
 * it, and each returns to it.
 */
class LoginActivity : BaseActivity() {
    override var baseFrameId: Int?
        get() = null
        set(value) {}
    override var baseLayoutId: Int?
        get() = null
        set(value) {}

    /**
     * Created once by progressOn and reused; onDestroy dismisses it and drops the reference.
     */
    var progressDialog: Dialog? = null
    private val mHandlerProgressOff = Handler(Looper.getMainLooper())
    private val runProgressOff = Runnable { handleProgressOff() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the manager restores the pages itself, so only a first start adds the
        // sign-in page; as the first page, it stays off the back stack.
        if (savedInstanceState == null) changeFragment(PasswordFragment(), "PASSWORD")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending close keeps it from running on a destroyed activity.
        mHandlerProgressOff.removeCallbacks(runProgressOff)
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun goIndex() {
        startActivity(Intent(this, MainContainerActivity::class.java))
        // Closed so that Back from the home page doesn't return to sign-in.
        finish()
    }

    fun goForgot(mobile: String) {
        changeFragment(ForgotFragment().apply { setMobile(mobile) }, "FORGOT")
    }

    fun goOTPAuth(mobile: String) {
        changeFragment(OTPAuthFragment().apply { setMobile(mobile) }, "OTPAUTH")
    }

    fun goRegist(mobile: String) {
        changeFragment(RegistFragment().apply { setMobile(mobile) }, "REGIST")
    }

    /**
     * Back to sign-in after a finished sign-up.
     */
    fun goLogin() {
        progressOff()
        pop2Root()
    }

    fun pop2Root() {
        // A null name with INCLUSIVE pops every entry, leaving only the sign-in page.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun go2InappWeb(url: String) {
        startActivity(Intent(this, InappWebActivity::class.java).putExtra("openUrl", url))
    }

    fun progressOn() {
        runOnUiThread {
            // A pending delayed dismiss would close the dialog this call shows.
            mHandlerProgressOff.removeCallbacks(runProgressOff)
            if (progressDialog == null) {
                progressDialog = Dialog(this)
                progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                progressDialog!!.setCancelable(false)
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setContentView(R.layout.layout_progress)
                // The close text is hidden and the dialog can't be cancelled, so only progressOff
                // closes it.
                progressDialog!!.findViewById<TextView>(R.id.txt_close).visibility = View.INVISIBLE
            }
            progressDialog!!.show()
        }
    }

    fun progressOff() {
        // The close is posted instead of run now, so a progressOn in between can cancel it.
        mHandlerProgressOff.postDelayed(runProgressOff, Constants.DELAY_PROGRESSOFF_SECOND)
    }

    private fun handleProgressOff() {
        if (progressDialog?.isShowing == true) progressDialog!!.dismiss()
    }
}
