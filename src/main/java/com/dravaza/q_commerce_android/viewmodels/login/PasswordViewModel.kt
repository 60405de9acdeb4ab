/*
 * Holds the state of the password sign-in page and runs its requests. The screen sets the mobile
 * and the code and calls getCSRFToken; requestOTPCode and doLogin then send the kept token both as
 * a parameter and as a cookie. A successful doLogin stores the session tokens and a hash of the
 * mobile, tells the Insider handler, and loads the profile before it reports. Every result reaches
 * the screen through one of three single-method callback interfaces, with the server's reason or a
 * fixed message on failure.
 */
package com.dravaza.q_commerce_android.viewmodels.login

import android.app.Application
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.login.CSRFData
import com.dravaza.q_commerce_android.models.login.CSRFModal
import com.dravaza.q_commerce_android.models.login.LoginModel
import com.dravaza.q_commerce_android.models.login.OTPAuthModel
import com.dravaza.q_commerce_android.models.member.MemberModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import com.google.gson.Gson
import java.security.MessageDigest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sign-in with mobile, password and a code sent to the mobile. Both the code request and the
 * sign-in carry a fresh CSRF token.
 */
class PasswordViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Built on first use, so no ApiService exists until a request is made.
     */
    private val qCommerceApi by lazy { ApiService(application) }

    val inputPasswordLiveData = MutableLiveData<String>()
    val showPasswordLiveData = MutableLiveData(false)

    /**
     * mobile and code start empty, and are sent that way if the screen never sets them.
     */
    private var mobile = ""
    private var code = ""
    /**
     * Null until getCSRFToken succeeds; until then the token and the cookie sent are both null.
     */
    private var csrf: CSRFData? = null

    interface CSRFFinishedCallback {
        fun finished(isSuccess: Boolean, message: String?)
    }

    interface SendFinishedCallback {
        fun finished(isSuccess: Boolean, message: String?)
    }

    interface LoginFinishedCallback {
        fun finished(isSuccess: Boolean, message: String?)
    }

    override fun fetchData() {}

    fun setMobile(value: String) {
        mobile = value
    }

    fun setCode(value: String) {
        code = value
    }

    fun updatePasswordValue(value: String) {
        inputPasswordLiveData.value = value
    }

    fun changeShowPassword() {
        // A null or false value becomes true, and true becomes false.
        showPasswordLiveData.value = showPasswordLiveData.value != true
    }

    /**
     * Example: tokenName csrf and token abc give "csrf=abc"; with no token kept, the result is
     * null.
     */
    private fun csrfCookie() = csrf?.let { "${it.tokenName}=${it.token}" }

    fun getCSRFToken(callback: CSRFFinishedCallback) {
        qCommerceApi.getCSRF().enqueue(object : Callback<CSRFModal> {
            override fun onResponse(call: Call<CSRFModal>, response: Response<CSRFModal>) {
                val body = response.body()
                if (body?.code == "200") {
                    // A later call replaces the token kept by an earlier one.
                    csrf = body.data
                    callback.finished(true, null)
                } else {
                    callback.finished(false, body?.reason ?: "系統異常，請稍後再試")
                }
            }

            override fun onFailure(call: Call<CSRFModal>, t: Throwable) {
                callback.finished(false, "系統異常，請稍後再試")
            }
        })
    }

    fun requestOTPCode(callback: SendFinishedCallback) {
        qCommerceApi.otpAuthAPI(mobile, "login", csrf?.token, true, csrfCookie())
            .enqueue(object : Callback<OTPAuthModel> {
                override fun onResponse(call: Call<OTPAuthModel>, response: Response<OTPAuthModel>) {
                    val body = response.body()
                    callback.finished(body?.code == "200", body?.reason ?: "系統異常，請稍後再試")
                }

                override fun onFailure(call: Call<OTPAuthModel>, t: Throwable) {
                    callback.finished(false, "系統異常，請稍後再試")
                }
            })
    }

    /**
     * A successful sign-in stores the session, then the member's profile.
     */
    fun doLogin(callback: LoginFinishedCallback) {
        val app = getApplication<Application>()
        // A missing device id is sent as an empty string, and so is a password that was never
        // typed.
        val deviceId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        qCommerceApi.loginAPI(mobile, inputPasswordLiveData.value ?: "", deviceId, code, csrf?.token, "login", true, csrfCookie())
            .enqueue(object : Callback<LoginModel> {
                override fun onResponse(call: Call<LoginModel>, response: Response<LoginModel>) {
                    val body = response.body()
                    if (body?.code != "200") {
                        callback.finished(false, body?.reason ?: "系統異常，請稍後再試")
                        return
                    }
                    // Every session value is stored in this order before fetchMember starts, so
                    // the stored session is in place when the profile is asked for.
                    UserInfoManager.getInstance().run {
                        saveToken(app, body.data.`qc-Auth`)
                        saveAccessToken(app, body.data.access_token)
                        saveRefreshToken(app, body.data.refresh_token)
                        saveCookie(app, body.data.cookie)
                        saveSkey(app, body.data.skey)
                        saveUuid(app, body.data.uuid)
                        saveCustomerId(app, body.data.customerNo)
                        saveHashAccount(app, sha256(mobile))
                    }
                    InsiderHandlers.onAttributeLogin(app, body.data.uuid)
                    fetchMember(callback)
                }

                override fun onFailure(call: Call<LoginModel>, t: Throwable) {
                    callback.finished(false, "系統異常，請稍後再試")
                }
            })
    }

    private fun fetchMember(callback: LoginFinishedCallback) {
        qCommerceApi.memberProfileAPI().enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {
                // Only a "200" answer is stored; any other answer still lets the sign-in count as
                // done.
                response.body()?.takeIf { it.code == "200" }?.let {
                    UserInfoManager.getInstance().saveMemberData(getApplication(), Gson().toJson(it.data))
                }
                callback.finished(true, null)
            }

            override fun onFailure(call: Call<MemberModel>, t: Throwable) {
                // The sign-in itself already succeeded, so a failed profile load still reports
                // success.
                callback.finished(true, null)
            }
        })
    }

    /**
     * Hex of the SHA-256 digest: its 32 bytes are each written as two lowercase digits, giving 64
     * characters, and a byte 0x0a becomes "0a".
     */
    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
