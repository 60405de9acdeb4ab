package com.dravaza.q_commerce_android.utils.stores

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.icu.util.Calendar
import android.location.Location
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.deeplink.LineProductFeedModel
import com.dravaza.q_commerce_android.utils.localstorage.GHWLocalstorage
import org.json.JSONObject

class UserInfoManager private constructor() {

    private val KEY_RECORD = "record"
    private val KEY_FIRSTUSE = "firstuse"
    private val KEY_TOKEN = "token"
    private val KEY_ACCESS_TOKEN = "access_token"
    private val KEY_REFRESH_TOKEN = "refresh_token"
    private val KEY_COOKIE = "cookie"
    private val KEY_MEMBER = "member"
    private val KEY_HASHACCOUNT = "hash_account"
    private val KEY_DISPATCH = "dispatch"
    private val KEY_CURRENT_LOCATION_LATITUDE = "current_location_latitude"
    private val KEY_CURRENT_LOCATION_LONGITIDUE = "current_location_longitude"
    private val KEY_QUERY_LOCATION_LATITUDE = "query_location_latitude"
    private val KEY_QUERY_LOCATION_LONGITIDUE = "query_location_longitude"
    private val KEY_SKEY = "skey"
    private val KEY_BONUS = "bonus"
    private val KEY_CUSTOMER_ID = "customer_id"
    private val KEY_FCM_TOKEN = "fcm_token"
    private val KEY_UUID = "uuid"
    private val KEY_CURRENT_LOCATION_INFO = "current_location_info"
    private val KEY_AFFILIATE = "affiliate"
    private val KEY_DEEPLINK = "deeplink"
    private val KEY_RATE_DATA = "rate_data"
    private val KEY_SUCCESSED_ORDER_COUNT = "successed_order_count"
    private val KEY_NEXT_OPEN_RATE = "next_open_rate"
    private val SHARE_NAME = "QCommerce"
    private val KEY_NEWUSER = "newuser"
    private val GENERIC_STRING = "generic"

    companion object {
        /**
         * lazy is synchronized by default, so all threads share one instance.
         */
        val instance: UserInfoManager by lazy { UserInfoManager() }

        @JvmName("sharedInstance")
        fun getInstance(): UserInfoManager = instance
    }

    fun saveRecord(context: Context, dataString: String) {
        Constants.setPref(context, KEY_RECORD, dataString)
    }

    fun saveFirstUse(context: Context, firstuse: String) {
        Constants.setPref(context, KEY_FIRSTUSE, firstuse)
    }

    fun getFirstUse(context: Context): String? {
        return Constants.getPref(context, KEY_FIRSTUSE)
    }

    fun clearFirstUse(context: Context) {
        Constants.clearPref(context, KEY_FIRSTUSE)
    }

    fun saveToken(context: Context, token: String) {
        Constants.setPref(context, KEY_TOKEN, token)
    }

    fun getToken(context: Context): String? {
        return Constants.getPref(context, KEY_TOKEN)
    }

    fun clearToken(context: Context) {
        Constants.clearPref(context, KEY_TOKEN)
    }


    fun saveAccessToken(context: Context, token: String) {
        Constants.setPref(context, KEY_ACCESS_TOKEN, token)
    }

    fun getAccessToken(context: Context): String? {
        return Constants.getPref(context, KEY_ACCESS_TOKEN)
    }

    fun clearAccessToken(context: Context) {
        Constants.clearPref(context, KEY_ACCESS_TOKEN)
    }

    fun saveRefreshToken(context: Context, token: String) {
        Constants.setPref(context, KEY_REFRESH_TOKEN, token)
    }

    fun getRefreshToken(context: Context): String? {
        return Constants.getPref(context, KEY_REFRESH_TOKEN)
    }

    fun clearRefreshToken(context: Context) {
        Constants.clearPref(context, KEY_REFRESH_TOKEN)
    }

    fun saveCookie(context: Context, cookie: String) {
        Constants.setPref(context, KEY_COOKIE, cookie)
    }

    fun getCookie(context: Context): String? {
        return Constants.getPref(context, KEY_COOKIE)
    }

    fun clearCookie(context: Context) {
        Constants.clearPref(context, KEY_COOKIE)
    }

    fun saveMemberData(context: Context, member: String) {
        Constants.setPref(context, KEY_MEMBER, member)
    }

    fun getMemberData(context: Context, base64Encode: Boolean = true): String? {
        // By default the raw stored string is returned Base64-encoded as one line (NO_WRAP); for
        // example "ab" becomes "YWI=". Pass false to get the plain JSON.
        if (base64Encode) {
            val data = Constants.getPref(context, KEY_MEMBER)
            return data?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
        }
        return Constants.getPref(context, KEY_MEMBER)
    }

    fun clearMemberData(context: Context) {
        Constants.clearPref(context, KEY_MEMBER)
    }

    fun saveHashAccount(context: Context, account: String) {
        Constants.setPref(context, KEY_HASHACCOUNT, account)
    }

    /**
     * Returns "" instead of null when nothing is stored.
     */
    fun getHashAccount(context: Context): String {
        val data = Constants.getPref(context, KEY_HASHACCOUNT)
        return data ?: ""
    }

    fun clearHashAccount(context: Context) {
        Constants.clearPref(context, KEY_HASHACCOUNT)
    }

    fun saveDispatchData(context: Context, dispatch: String) {
        Constants.setPref(context, KEY_DISPATCH, dispatch)
    }

    fun getDispatchData(context: Context, base64Encode: Boolean = true): String? {
        if (base64Encode) {
            val data = Constants.getPref(context, KEY_DISPATCH)
            return data?.let { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
        }
        return Constants.getPref(context, KEY_DISPATCH)
    }

    fun getStoreId(context: Context): String? {
        val data = Constants.getPref(context, KEY_DISPATCH) ?: return null
        // storeId must be stored as a JSON string. A numeric value parses as a Double and the cast
        // throws.
        val infoMap = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
        return infoMap["storeId"] as String?
    }

    fun getAddress(context: Context): String? {
        val data = Constants.getPref(context, KEY_DISPATCH) ?: return null
        val infoMap = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
        return infoMap["receiverAddress"] as String?
    }

    fun updateDispatchType(context: Context, type: String) {
        val data = Constants.getPref(context, KEY_DISPATCH) ?: return
        // Gson parses every JSON number as a Double, so an integer field such as 5 is written back
        // as 5.0. Other keys are kept, and only shippingModel is replaced.
        val infoMap: MutableMap<String, Any?> = Gson().fromJson(data, Map::class.java) as MutableMap<String, Any?>
        infoMap.putAll(mapOf("shippingModel" to type))
        val json = Gson().toJson(infoMap)
        saveDispatchData(context, json)
    }

    fun getDispatchType(context: Context): String? {
        val data = Constants.getPref(context, KEY_DISPATCH) ?: return null
        val infoMap = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
        return infoMap["shippingModel"] as String?
    }


    fun clearDispatchData(context: Context) {
        Constants.clearPref(context, KEY_DISPATCH)
    }

    fun saveCurrentLocation(context: Context, location: Location) {
        val latitude = location.latitude.toBigDecimal().toString()
        Constants.setPref(context, KEY_CURRENT_LOCATION_LATITUDE, latitude)

        val longitude = location.longitude.toBigDecimal().toString()
        Constants.setPref(context, KEY_CURRENT_LOCATION_LONGITIDUE, longitude)
    }


    fun getCurrentLocation(context: Context): Location? {
        // Both coordinates must be stored; if either one is missing, no location is returned.
        val lat = Constants.getPref(context, KEY_CURRENT_LOCATION_LATITUDE) ?: return null
        val lng = Constants.getPref(context, KEY_CURRENT_LOCATION_LONGITIDUE) ?: return null

        // The provider string is only a label on the rebuilt Location.
        return Location("QCommerceProvider").apply {
            latitude = lat.toDouble()
            longitude = lng.toDouble()
        }
    }

    fun saveQueryLocation(context: Context, location: Location) {
        val latitude = location.latitude.toBigDecimal().toString()
        Constants.setPref(context, KEY_QUERY_LOCATION_LATITUDE, latitude)

        val longitude = location.longitude.toBigDecimal().toString()
        Constants.setPref(context, KEY_QUERY_LOCATION_LONGITIDUE, longitude)
    }


    fun getQueryLocation(context: Context): Location? {
        val lat = Constants.getPref(context, KEY_QUERY_LOCATION_LATITUDE) ?: return null
        val lng = Constants.getPref(context, KEY_QUERY_LOCATION_LONGITIDUE) ?: return null

        return Location("QCommerceProvider").apply {
            latitude = lat.toDouble()
            longitude = lng.toDouble()
        }
    }

    fun saveSkey(context: Context, key: String) {
        Constants.setPref(context, KEY_SKEY, key)
    }

    fun getSkey(context: Context): String? {
        return Constants.getPref(context, KEY_SKEY)
    }

    fun clearSkey(context: Context) {
        Constants.clearPref(context, KEY_SKEY)
    }

    fun saveBonus(context: Context, bonusData: String) {
        Constants.setPref(context, KEY_BONUS, bonusData)
    }

    fun getBonusThreshold(context: Context): String? {
        val data = Constants.getPref(context, KEY_BONUS) ?: return null
        val infoMap = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
        // bonusThreshold must be a JSON string. A JSON number would parse as a Double and fail the
        // cast.
        return infoMap["bonusThreshold"] as String?
    }

    fun getBonusClpeRatio(context: Context): String? {
        val data = Constants.getPref(context, KEY_BONUS) ?: return null
        val infoMap = Gson().fromJson(data, Map::class.java) as Map<String, Any?>
        return infoMap["clpeRatio"] as String?
    }


    fun clearBonus(context: Context) {
        Constants.clearPref(context, KEY_BONUS)
    }

    fun saveCustomerId(context: Context, id: String) {
        Constants.setPref(context, KEY_CUSTOMER_ID, id)
    }

    fun getCustomerId(context: Context): String? {
        return Constants.getPref(context, KEY_CUSTOMER_ID)
    }

    fun clearCustomerId(context: Context) {
        Constants.clearPref(context, KEY_CUSTOMER_ID)
    }

    fun saveFCMToken(context: Context, token: String) {
        Constants.setPref(context, KEY_FCM_TOKEN, token)
    }

    fun getFCMToken(context: Context): String? {
        return Constants.getPref(context, KEY_FCM_TOKEN)
    }

    fun saveUuid(context: Context, uuid: String) {
        Constants.setPref(context, KEY_UUID, uuid)
    }

    fun getUuid(context: Context): String? {
        return Constants.getPref(context, KEY_UUID)
    }

    fun clearUuid(context: Context) {
        Constants.clearPref(context, KEY_UUID)
    }

    fun saveAffiliate(context: Context, data: String) {
        Constants.setPref(context, KEY_AFFILIATE, data)
    }

    fun getAffiliate(context: Context): String? {
        // expireTime is in epoch seconds. If affiliateParams or expireTime is missing, this
        // returns null but leaves the stored entry in place.
        var data: String? = Constants.getPref(context, KEY_AFFILIATE) ?: return null
        val responseObj = Gson().fromJson(data, LineProductFeedModel::class.java)
        val expireTime = responseObj.affiliateParams?.expireTime ?: return null
        val currentTime = System.currentTimeMillis() / 1000
        // The comparison is strict, so data is still returned during the exact expiry second.
        if (currentTime > expireTime) {
            clearAffiliate(context)
            data = null
        }
        return data
    }

    /**
     * This returns null only when the entry has expired. It returns an empty map when nothing is
     * stored, when affiliateParams is absent, or when the JSON fails to parse.
     */
    fun getAffiliateByDic(context: Context): Map<String, Any>? {
        val response = mutableMapOf<String, Any>()

        // 設置預設值
        do {
            val data = Constants.getPref(context, KEY_AFFILIATE)
            if (data == null) break

            try {
                // 解析 JSON 資料
                val responseObj = JSONObject(data)
                val currentTime = System.currentTimeMillis() / 1000 // 獲取當前時間（秒）

                // 檢查 affiliateParams 是否存在
                val affiliateParams: JSONObject = responseObj.optJSONObject("affiliateParams") ?: break

                // 解析 expireTime 並檢查是否過期
                val expireTime = affiliateParams.optDouble("expireTime")
                // Unlike getAffiliate, a current time equal to expireTime counts as expired here.
                // Expiry clears the stored entry and returns null.
                if (currentTime < expireTime) {
                    // 安全解析各欄位
                    val source = affiliateParams.opt("source") ?: ""
                    val utmSource = affiliateParams.opt("utm_source") ?: ""
                    val affiliateCompany = affiliateParams.opt("affiliateCompany") ?: ""
                    val ecid = affiliateParams.opt("ecid") ?: ""
                    val p = affiliateParams.opt("p") ?: ""
                    val vtmChannel = affiliateParams.opt("vtm_channel")
                    val sbid = affiliateParams.opt("sbid")

                    val affiliateParamsDict = mutableMapOf<String, Any>(
                        "source" to source,
                        "utm_source" to utmSource,
                        "affiliateCompany" to affiliateCompany,
                        "ecid" to ecid,
                        "p" to p,
                        "expireTime" to expireTime
                    )

                    // 如果有 vtm_channel 和 sbid，加入字典中
                    vtmChannel?.let { affiliateParamsDict["vtm_channel"] = it }
                    // vtm_channel and sbid are added only when present, so callers must not expect
                    // these keys.
                    sbid?.let { affiliateParamsDict["sbid"] = it }

                    // 添加到主 response
                    response["affiliateParams"] = affiliateParamsDict
                } else {
                    clearAffiliate(context)
                    return null
                }
            } catch (e: Exception) {
                // Parse errors are only printed. The stored value is kept and the map is returned
                // empty.
                println("JSON 解析錯誤: ${e.localizedMessage}")
            }
        } while (false)

        return response
    }

    fun clearAffiliate(context: Context) {
        Constants.clearPref(context, KEY_AFFILIATE)
    }

    fun saveDeeplink(context: Context, url: String) {
        Constants.setPref(context, KEY_DEEPLINK, url)
    }

    fun getDeeplink(context: Context): String? {
        return Constants.getPref(context, KEY_DEEPLINK)
    }

    fun clearDeeplink(context: Context) {
        Constants.clearPref(context, KEY_DEEPLINK)
    }

    fun clearNewUser(context: Context) {
        Constants.clearPref(context, KEY_NEWUSER)
    }

    fun saveNewUser(context: Context) {
        Constants.setPref(context, KEY_NEWUSER, "1")
    }

    fun isNewUser(context: Context): Boolean {
        // Any stored value counts as a new user; only clearNewUser or logout resets it.
        return Constants.getPref(context, KEY_NEWUSER) != null
    }

    /**
     * Logout keeps the FCM token, affiliate, deeplink, locations, bonus, rate data, order count
     * and next-rate time. Only session, member and web data are cleared.
     */
    fun logout(context: Context) {
        clearFirstUse(context)
        clearToken(context)
        clearAccessToken(context)
        clearRefreshToken(context)
        clearMemberData(context)
        clearDispatchData(context)
        clearSkey(context)
        clearUuid(context)
        clearCustomerId(context)
        clearHashAccount(context)
        clearNewUser(context)
        clearCookie(context)
        Constants.clearInviteCode(context)
        Constants.clearPref(context, "self_invite_code")
        GHWLocalstorage.getInstance().clearHomePageCache(context)

        WebStorage.getInstance().deleteAllData()
        // removeAllCookies runs asynchronously with no callback. flush then pushes the cookie
        // store to disk.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        InsiderHandlers.onLogout(context)
    }

    /**
     * Callers treat a null result as "no preferences" and fall back to their defaults.
     */
    private fun getPreferences(context: Context?): SharedPreferences? {
        if (context == null) {
            return null
        }
        return context.getSharedPreferences(SHARE_NAME, Activity.MODE_PRIVATE)
    }

    fun saveRateData(context: Context, key: String, value: Boolean) {
        // When no rate data exists or it fails to parse, only the four defaults are written and
        // this key/value is dropped. For example, a first call with ("use_coupon_failed", true)
        // stores all four flags as false.
        val json = getRateData(context) ?: return defaultRateData(context)

        val data = Gson().fromJson<HashMap<String, Boolean>>(json, object : TypeToken<HashMap<String, Boolean>>() {}.type)
            ?: return defaultRateData(context)
        data[key] = value
        val updatedJson = Gson().toJson(data)

        Constants.setPref(context, KEY_RATE_DATA, updatedJson)
    }

    fun getRateData(context: Context): String? {
        return Constants.getPref(context, KEY_RATE_DATA)
    }

    fun saveSuccessedOrderCount(context: Context, count: Int) {
        getPreferences(context)?.edit()?.also {
            it.putInt(KEY_SUCCESSED_ORDER_COUNT, count)
            it.apply()
        }
    }

    fun getSuccessedOrderCount(context: Context): Int? {
        // A missing key reads as 0, so this never actually yields null.
        return getPreferences(context)?.getInt(KEY_SUCCESSED_ORDER_COUNT, 0) ?: 0
    }

    fun saveOpenRateTime(context: Context, time: Long) {
        getPreferences(context)?.edit()?.also {
            it.putLong(KEY_NEXT_OPEN_RATE, time)
            it.apply()
        }
    }

    fun getOpenRateTime(context: Context): Long {
        // 0 means no next-rate time has been scheduled yet.
        return getPreferences(context)?.getLong(KEY_NEXT_OPEN_RATE, 0L) ?: 0L
    }

    fun defaultRateData(context: Context) {
        val data = mutableMapOf<String, Boolean>()
        val initialData = mapOf(
            "search_add_to_cart_failed" to false,
            "dispatch_method_failed" to false,
            "use_coupon_failed" to false,
            "order_flow_failed" to false
        )
        data.putAll(initialData)
        val updatedJson = Gson().toJson(data)
        Constants.setPref(context, KEY_RATE_DATA, updatedJson)
    }

    fun defaultRateTime(context: Context) {
        // The time is written only when the key is absent, so an existing schedule is never pushed
        // back.
        if (getPreferences(context)?.contains(KEY_NEXT_OPEN_RATE) == false) {
            val currentTime = System.currentTimeMillis() / 1000
            saveOpenRateTime(context, getNextMonthTime(currentTime))
        }
    }

    /**
     * Takes epoch seconds and returns epoch seconds, using the default time zone. Calendar clamps
     * the day, so Jan 31 becomes Feb 28 or Feb 29.
     */
    fun getNextMonthTime(currentTime: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = currentTime * 1000
        calendar.add(Calendar.MONTH, 1)
        return calendar.timeInMillis / 1000
    }

    /**
     * context must be an Activity, or the cast throws once the review request succeeds. Emulators
     * are skipped entirely.
     */
    fun reviewManager(context: Context) {
        if (isEmulator()) {
            return
        }

        val reviewManager = ReviewManagerFactory.create(context)
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result

                val flow = reviewManager.launchReviewFlow(context as Activity, reviewInfo)
                flow.addOnCompleteListener { _ ->

                }
            } else {
                // There was some problem, log or handle the error code.
                val e = task.exception
                // ReviewException failures are not logged; only other exceptions reach Log.e.
                if (e is ReviewException) {
                    val reviewErrorCode = (task.exception as ReviewException).errorCode
                } else {
                    Log.e("ReviewAPI", "非 ReviewException 異常: ${e?.message}", e)
                }
            }
        }
    }

    /**
     * This is a heuristic based on Build fields that emulator images typically report; a real
     * device reporting similar values would be treated as an emulator.
     */
    fun isEmulator(): Boolean {
        return (Build.BRAND.startsWith(GENERIC_STRING) && Build.DEVICE.startsWith(GENERIC_STRING)
                || Build.FINGERPRINT.startsWith(GENERIC_STRING)
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith(GENERIC_STRING) && Build.DEVICE.startsWith(GENERIC_STRING))
                || "google_sdk" == Build.PRODUCT)
    }
}
