/*
 * Shows six one-digit boxes for a verification code, requests a code for the mobile given to
 * setMobile, and verifies the joined digits when "next" is tapped. setMobile must run before
 * onCreateView, because the title and both API calls read mobileString. Each call turns on the
 * host's progress view; its callback turns it off, then either shows an alert or, for a verified
 * code, passes the mobile to goRegist. The host activity is cast to LoginActivity at each use, so
 * the fragment only works inside that activity.
 */
package com.dravaza.q_commerce_android.views.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.login.OTPAuthModel
import com.dravaza.q_commerce_android.models.login.OTPVerifyModel
import com.dravaza.q_commerce_android.network.ApiService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sign-up's phone verification: a code is sent to the mobile when the page opens (and again on
 * resend); a verified code leads to the sign-up form with that mobile.
 */
class OTPAuthFragment : Fragment() {

    /**
     * Built lazily on first use, so requireContext() runs only once the fragment is attached.
     */
    private val qCommerceApi by lazy { ApiService(requireContext()) }

    /**
     * Stays empty until setMobile is called, and an empty value is sent unchanged to both APIs.
     */
    private var mobileString = ""

    /**
     * Assigned in onCreateView; the focus listeners and the "next" handler read it, so it must be
     * set before they run.
     */
    private lateinit var otpEdits: List<EditText>

    fun setMobile(mobile: String) {
        mobileString = mobile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_otpauth, container, false)
        view.findViewById<TextView>(R.id.text_forgot_otp_title).text = "請輸入傳送到" + mobileString + "的6位數驗證碼"
        // The order of these ids sets the order of the digits in the code joined on "next".
        otpEdits = listOf(R.id.edit_opt_1, R.id.edit_opt_2, R.id.edit_opt_3, R.id.edit_opt_4, R.id.edit_opt_5, R.id.edit_opt_6)
            .map { view.findViewById(it) }
        // A filled box hands the focus on to the next one.
        otpEdits.dropLast(1).forEachIndexed { i, edit ->
            edit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // dropLast(1) leaves out the sixth box, so i + 1 is at most 5 and always in
                    // range. Deleting a digit does not move the focus back.
                    if (s?.length == 1) otpEdits[i + 1].requestFocus()
                }
            })
        }
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            (activity as LoginActivity).popBack()
        }
        view.findViewById<ImageButton>(R.id.btn_forget_resend).setOnClickListener {
            requestOTPCode()
        }
        view.findViewById<FrameLayout>(R.id.frame_next).setOnClickListener {
            // A box that is empty or holds more than one character changes the joined length, so
            // the check below fails.
            val code = otpEdits.joinToString("") { it.text.toString() }
            // Exactly six ASCII digits: "123456" passes, while "12345" and "12a456" get the
            // incomplete-code alert.
            if (!Regex("^\\d{6}$").matches(code)) {
                (activity as LoginActivity).customAlertOn("請輸入完整驗證碼", false, null, null)
            } else {
                verifyOTPCode(code)
            }
        }
        // Only on first creation: when the fragment is recreated from saved state, no second code
        // is requested.
        if (savedInstanceState == null) requestOTPCode()
        return view
    }

    private fun requestOTPCode() {
        (activity as LoginActivity).progressOn()
        qCommerceApi.otpAuthAPI(mobileString).enqueue(object : Callback<OTPAuthModel> {
            override fun onResponse(call: Call<OTPAuthModel>, response: Response<OTPAuthModel>) {
                // The answer can arrive after the fragment has been detached; then activity is
                // null and the answer is dropped.
                val activity = activity as LoginActivity? ?: return
                activity.progressOff()
                val body = response.body()
                // A null body, as for a non-2xx response, also fails the check; the server's
                // reason is shown if there is one, else the generic message.
                if (body?.code != "200") activity.customAlertOn(body?.reason ?: "系統異常，請稍後再試", false, null, null)
            }

            override fun onFailure(call: Call<OTPAuthModel>, t: Throwable) {
                val activity = activity as LoginActivity? ?: return
                activity.progressOff()
                activity.customAlertOn("系統異常，請稍後再試", false, null, null)
            }
        })
    }

    private fun verifyOTPCode(code: String) {
        (activity as LoginActivity).progressOn()
        qCommerceApi.verifyAPI(mobileString, code).enqueue(object : Callback<OTPVerifyModel> {
            override fun onResponse(call: Call<OTPVerifyModel>, response: Response<OTPVerifyModel>) {
                val activity = activity as LoginActivity? ?: return
                activity.progressOff()
                // Only code "200" counts as verified; a missing body or any other code shows the
                // wrong-code alert.
                if (response.body()?.code == "200") {
                    activity.goRegist(mobileString)
                } else {
                    activity.customAlertOn("驗證碼錯誤，請重新輸入", false, null, null)
                }
            }

            override fun onFailure(call: Call<OTPVerifyModel>, t: Throwable) {
                val activity = activity as LoginActivity? ?: return
                activity.progressOff()
                activity.customAlertOn("系統異常，請稍後再試", false, null, null)
            }
        })
    }
}
