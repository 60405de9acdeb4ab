/*
 * Backs the main container screen: it holds the cart count, address and store as LiveData,
 * registers the Firebase messaging token with the backend, and stores affiliate deep-link data.
 * fetchData gets the token, saves it through UserInfoManager and then registers the stored token,
 * and a permission result with PERMISSION_ID registers again. deeplinkRedirect decodes a Base64
 * query parameter into a URL that checkLineProductFeed turns into saved affiliate JSON.
 */
package com.dravaza.q_commerce_android.viewmodels.maincontainer

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.sample.index.NotifyRegistModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.location.GHWLocationHandle
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Description : 主 Container 的 Model
 */

class MainContainerViewModel(application: Application): BaseViewModel(application) {


    private val qCommerceApi by lazy { ApiService(application) }

    companion object {
        /**
         * Request code checked in checkResultPermissions; a result with this code re-sends the
         * token registration.
         */
        const val PERMISSION_ID = 1944
    }

    private var mCallback: FetchDataCallback? = null

    /*
    * LiveData
    * */

    val addressLiveData = MutableLiveData<String>()

    val storeLiveData = MutableLiveData<String>()

    val cartCountLiveData = MutableLiveData(0)


    /**
     * 新增或降低最新的 Count
     * isPlus : 是否"加1"
     * */
    fun updateCartCountByType(isPlus: Boolean = true){
        // Nothing happens while the value is null. Any result below 1 notifies InsiderHandlers: 1
        // decremented to 0 and 0 decremented to -1 both notify, but 0 incremented to 1 does not.
        cartCountLiveData.value?.let {
            cartCountLiveData.value = (if (isPlus) it + 1 else it -1).apply {
                if (this < 1) {
                    InsiderHandlers.onCartCleared()
                }
            }
        }
    }

    fun updateCartCount(count: Int){
        cartCountLiveData.value = count
    }

    /**
     * Answers true for any non-zero count, negatives included, and false for zero or a null value;
     * a null callback makes the call a no-op.
     */
    fun hasCartItems(callback: ((flag: Boolean) -> Unit)?) {
        cartCountLiveData.value?.let {
            if (it != 0) {
                callback?.let { it(true) }
                return
            }
        }
        callback?.let { it(false) }
    }

    interface FetchDataCallback{

        fun askPhoneStatePermission()

    }

    override fun fetchData() {
        fetchData(null)
    }

    fun fetchData(callback: FetchDataCallback?) {
        mCallback = callback
        firebaseMessageHandle()
    }

    fun firebaseMessageHandle(){
        // The token arrives asynchronously. A failed task returns silently, so nothing is saved or
        // registered.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                return@addOnCompleteListener
            }
            val token = it.result
            Log.i(TAG, "device token received")
            // 保存 firebase token
            UserInfoManager.getInstance().saveFCMToken(getApplication(), token)

            // Registration reads the token back from UserInfoManager, so it relies on the save
            // just above.
            registNotifyToken()

        }
    }

    fun fetchNotifyToken(){
        registNotifyToken()
    }

    private fun registNotifyToken(){
        // A missing or empty stored token sends no request. A missing uuid or OS name is sent as
        // an empty string.
        UserInfoManager.getInstance().getFCMToken(getApplication())?.let{ fcmToken ->
            if (fcmToken.isNotEmpty()) {
                qCommerceApi.notifyRegistAPI(token = fcmToken,
                    uuid = UserInfoManager.getInstance().getUuid(getApplication()) ?: "",
                    osType = Constants.getOSName() ?: "",
                    osVersion = Build.VERSION.SDK_INT.toString(),
                    deviceName = Build.DEVICE,
                    deviceNo = Build.MODEL)
                    .enqueue(object: Callback<NotifyRegistModel> {
                        override fun onResponse(
                            call: Call<NotifyRegistModel>,
                            response: Response<NotifyRegistModel>
                        ) {
                            // A null body logs nothing; otherwise any code other than the string
                            // "200" logs the reason.
                            response.body()?.let {
                                if (it.code != "200") {
                                    Log.e(TAG, it.reason)
                                }
                            }
                        }

                        override fun onFailure(call: Call<NotifyRegistModel>, t: Throwable) {
                            Log.e(TAG, t.message.toString())
                        }

                    })
            }

        }
    }

    fun checkResultPermissions(activity: AppCompatActivity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray){
        GHWLocationHandle.getInstance(activity)!!.resultPermission(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_ID) {
            // Registration runs again for this code whether permission was granted or denied. Only
            // an empty result array skips it, and Android delivers that when the request is
            // interrupted.
            if (grantResults.isNotEmpty()) {
                fetchNotifyToken()
            }
        }
    }

    fun deeplinkRedirect(paramName: String, deepLink: Uri?, callback: ((utm_source: String?) -> Unit)?) {
        var schemeStoreName: String? = null
        // Uri.getQueryParameter decodes '+' as a space, and '+' is a Base64 character, so it is
        // escaped as %2B first; a value like "ab+c" then reaches the decoder intact.
        deepLink?.let { uri ->
            schemeStoreName = Uri.parse(uri.toString().replace("+","%2B")).getQueryParameter(paramName)?.let {
                // Flag 0 is Base64.DEFAULT. The decoded text is itself a URL whose affiliate
                // parameters are checked next. Text that is not Base64 counts as no parameter.
                try {
                    String(Base64.decode(it, 0), StandardCharsets.UTF_8)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            // checkLineProductFeed ignores null, and the callback receives the decoded text, or
            // null when the parameter is missing or not Base64.
            checkLineProductFeed(schemeStoreName)
            callback?.let {
                it(schemeStoreName)
            }
        }
        // Runs even when deepLink is null.
        UserInfoManager.getInstance().clearDeeplink(getApplication())
    }


    /**
     * The mapping is exact and case-sensitive: "lineshopping" gives "LINE", "shopback" gives "SB"
     * and null gives "". Any other value, such as "LineShopping", is returned as is.
     */
    fun getAffiliateCompanyName(utmSource: String?): String {
        return when (utmSource) {
            "lineshopping" -> "LINE"
            "shopback" -> "SB"
            null -> ""
            else -> utmSource
        }
    }
    fun checkLineProductFeed(url: String?) {
        // A null URL stores nothing. Only an affiliateCompany of line or shopback, in any letter
        // case, goes further.
        if (url != null) {
            var deepLinkUrl = Uri.parse(url)
            var affiliateCompanyParams = deepLinkUrl.getQueryParameter("affiliateCompany")
            if (affiliateCompanyParams?.lowercase(Locale.ROOT) == "line" ||
                affiliateCompanyParams?.lowercase(Locale.ROOT) == "shopback"
            ) {
                var sourceParams = deepLinkUrl.getQueryParameter("source")
                var paramsP = deepLinkUrl.getQueryParameter("p")
                var paramsUtmSource = deepLinkUrl.getQueryParameter("utm_source")
                var paramsEcid = deepLinkUrl.getQueryParameter("ecid")
                // Both p and utm_source are required; if either is missing, saveAffiliate is not
                // called.
                paramsP?.let { params_p ->
                    paramsUtmSource?.let { utmSource ->
                        var affiliateCompany = getAffiliateCompanyName(utmSource = utmSource)

                        //設置過期時間
                        var expireTimeStamp =
                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 24 * 60 * 60
                        //存儲引流訊息
                        var affiliate =
                            mutableMapOf<String, Any>("affiliateParams" to mutableMapOf<String, Any>(
                                "source" to (sourceParams ?: ""),
                                "p" to params_p,
                                "utm_source" to utmSource,
                                "ecid" to (paramsEcid ?: ""),
                                "affiliateCompany" to affiliateCompany,
                                "expireTime" to expireTimeStamp
                            ))
                        // expireTime above is epoch seconds plus 86,400, one day, so 1,700,000,000
                        // becomes 1,700,086,400. The optional vtm_channel and sbid are added to
                        // the inner map only when present.
                        var vtmChannel = deepLinkUrl.getQueryParameter("vtm_channel")
                        vtmChannel?.let { vtm_channe ->
                            var affiliateParams =
                                affiliate["affiliateParams"] as MutableMap<String, Any>
                            affiliateParams["vtm_channel"] = vtm_channe
                        }
                        var sbidParams = deepLinkUrl.getQueryParameter("sbid")
                        sbidParams?.let { sbid ->
                            var affiliateParams =
                                affiliate["affiliateParams"] as MutableMap<String, Any>
                            affiliateParams["sbid"] = sbid
                        }

                        // The saved JSON nests everything under affiliateParams, e.g.
                        // {"affiliateParams":{"source":"","p":"12","utm_source":"shopback","ecid":"","affiliateCompany":"SB","expireTime":1700086400}}.
                        UserInfoManager.getInstance()
                            .saveAffiliate(getApplication(), Gson().toJson(affiliate))
                    }

                }

            }
        }
    }

}
