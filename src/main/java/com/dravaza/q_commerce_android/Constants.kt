/*
 * Holds app-wide constants and static helpers in one companion object: preference keys paired with
 * remote-config key names, web page URLs, broadcast action names, pixel conversions, a
 * great-circle distance, and forwarding of analytics events to Firebase, AppsFlyer, Facebook app
 * events and Insider handlers. Most string storage goes through setPref, getPref and clearPref on
 * the "QCommerce" preferences file, and the dynamic-link and invite-code helpers build on them.
 * The MGM promotion check instead reads a timestamp from "app_prefs" and an interval from the
 * PREF_NAME file. The only shared mutable state is the FirebaseAnalytics instance, which is
 * created on first use.
 */
package com.dravaza.q_commerce_android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.content.edit
import androidx.core.net.toUri

import coil.ImageLoader

import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.dravaza.q_commerce_android.handlers.InsiderHandlers

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

class Constants {

    companion object {

        /**
         * Name of the preferences file used by setPref, getPref and clearPref; it differs from
         * PREF_NAME, so values written through setPref cannot be read from the PREF_NAME file.
         */
        private const val SHARE_NAME = "QCommerce"

        /**
         * Preferences file that isShowMgmPromotion reads the MGM interval from, as an Int stored
         * under PREF_MGM_FREQUENCY_KEY.
         */
        const val PREF_NAME = "JSPAPP_PREF"

        /**
         * Each PREF_ key below is paired with an FRC_ name for the same setting; nothing in this
         * file maps one to the other.
         */
        const val PREF_MAINTENANCE_KEY = "MAINENANCE_KEY"
        const val FRC_MAINTENANCE_KEY = "jsp_maintenance"

        const val PREF_APPD_ENABLED_KEY = "APPD_ISENABLED"
        const val FRC_APPD_ENABLED_KEY = "jsp_appd_isenabled"

        const val PREF_APPD_KEY_INDEX_KEY = "APPD_KEY_INDEX"
        const val FRC_APPD_KEY_INDEX_KEY = "jsp_appd_key_index"

        const val PREF_MGM_FREQUENCY_KEY = "MGM_FREQ_KEY"

        const val PREF_MGM_GUIDE_CONTENT_KEY = "MGM_GUIDE_CONTENT_KEY"

        const val FRC_MGM_FREQUENCY_KEY = "mgm_prompt_frequency"

        const val FRC_MGM_GUIDE_CONTENT_KEY = "mgm_desc"

        const val FRC_MIN_INTERVAL = 60L

        const val DELAY_PROGRESSOFF_SECOND = 1000L

        /**
         * Content identifiers for web pages, passed as plain strings rather than URLs.
         */
        const val WEB_CONTENT_ID_SERVIECE_TERMS = "member-service-terms"

        const val WEB_CONTENT_ID_PRIVACY = "member-privacy"

        const val WEB_CONTENT_ID_RETURN_NOTICE = "return-notice"

        const val WEB_CONTENT_ID_SHOPPING_NOTICE = "member-shopping-notice"

        const val WEB_LINK_MEMBER_SHARE_TERMS = "https://www.retailer.example/joint-marketing/?view=kiosk"

        const val WEB_LINK_MEMBER_DIGITALCARD_TERMS = "https://www.retailer.example/member-clause/?view=kiosk"

        const val WEB_LINK_MEMBER_MONEYPOCKET_TERMS = "https://www.retailer.example/wallet/?view=kiosk"

        const val WEB_COUPON_CENTER = "https://shop.example/coupon"

        const val WEB_MY_COUPON = "https://shop.example/mycoupon"

        const val WEB_DOMAIN = "https://shop.example/"

        const val WEB_MGM_GUIDE = "https://shop.example/mgm/guide"

        const val MEMBER_MAINTAIN_URL = "https://shop.example/member"

        const val MEMBER_DELETE_URL = "https://shop.example/member/delete"

        const val ORDER_LIST_URL = "https://shop.example/order/list"

        const val TRACKING_URL = "https://shop.example/order/detail"

        const val REFUND_URL = "https://shop.example/refound/list"

        const val RECEIVER_URL = "https://shop.example/member/receiver/list"

        const val RECEIVERV2_URL = "https://shop.example/member/receiverV2/list"

        const val TAX_URL = "https://shop.example/member/tax/list"

        const val CART_URL = "https://shop.example/cart"

        const val RECIPE_URL = "https://shop.example/smart-recipe"

        const val MY_RECIPE_URL = "https://shop.example/smart-recipe/my-recipe"

        /**
         * Action strings for app broadcasts; senders and receivers must use exactly these values
         * to match.
         */
        const val BROADCAST_GLOBAL_KEY = "com.qcommerce.global.broadcast"

        const val BROADCAST_UPDATE_CART_KEY = "com.qcommerce.updateCart.broadcast"

        const val SCHEME_URL = "c4qc://"

        const val CATEGORY_URL = "https://shop.example/category/list"

        const val CATEGORY_PRODUCT_URL = "https://shop.example/category/product"

        const val SRARCH_URL = "https://shop.example/search"

        const val SRARCH_RESULT_URL = "https://shop.example/search/result"

        const val PRODUCT_URL = "https://shop.example/product"

        const val DISPATCHV2_SETTING_URL = "https://shop.example/dispatchV2/setting"

        const val DISPATCH_SETTING_URL = "https://shop.example/dispatch/setting"

        const val OPENPOINT_LIMIT_TIME = "2025-09-16 08:00"

        /**
         * API result codes are compared as strings, so a success check compares against "200" and
         * not the number 200.
         */
        object ApiCode {
            const val Success = "200"
        }

        /**
         * Stays uninitialized until firebaseAnalyticsInitial runs; reading it earlier throws,
         * which is why the logging method checks isInitialized first.
         */
        private lateinit var firebaseAnalytics: FirebaseAnalytics


        /**
         * Scale is densityDpi divided by DENSITY_DEFAULT (160), and the result is rounded to the
         * nearest pixel, e.g. 10 dp at 480 dpi gives 10 × 3 = 30 px.
         */
        fun dpToPx(context: Context, dp: Int): Int {
            val displayMetrics = context.resources.displayMetrics
            return Math.round(dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
        }

        /**
         * Inverse of dpToPx using the same scale, e.g. 30 px at 480 dpi gives 30 / 3 = 10 dp,
         * rounded to the nearest whole dp.
         */
        fun pxToDp(context: Context, px: Int): Int {
            val displayMetrics = context.resources.displayMetrics
            return Math.round(px / (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
        }

        /**
         * A null context is ignored without error; commit() writes synchronously, and any
         * exception is only printed, so the caller cannot tell that the write failed.
         */
        fun setPref(context: Context?, key: String, value: String) {
            if (context ==null) return
            try {
                val prefs = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE)
                val edit = prefs.edit()
                edit.putString(key, value).commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns null for a null context, a missing key, or any exception, including a key that
         * holds a non-string value.
         */
        fun getPref(context: Context?, key: String): String? {
            if (context ==null) return null
            var str: String? = null
            try {
                val prefs = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE)
                str = prefs.getString(key, null)

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return str
        }

        /**
         * Spherical law of cosines on degree inputs; the angle in degrees is scaled by 60, 1.1515
         * and 1.609344, so (0,0) to (0,1) gives cos 1°, then 1°, then about 111.19.
         */
        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val theta = lon1 - lon2
            var dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta))
            // Rounding can push the cosine slightly above 1 for identical or very close points,
            // and acos would then return NaN; clamping yields 0 instead.
            dist = Math.acos(Math.min(dist, 1.0))
            dist = rad2deg(dist)
            return dist * 60 * 1.1515 * 1.609344
        }

        private fun deg2rad(deg: Double): Double {
            return deg * Math.PI / 180.0
        }

        private fun rad2deg(rad: Double): Double {
            return rad * 180.0 / Math.PI
        }

        /**
         * Unlike setPref, the removal is written with apply(), which is asynchronous, and it is
         * not wrapped in a try block.
         */
        fun clearPref(context: Context?, key: String) {
            if (context ==null) return
            val prefs = context.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove(key)
            editor.apply()
        }

        /**
         * Reads every public field of Build.VERSION_CODES by reflection and returns the name of
         * the last one whose int value equals SDK_INT, or null if none matches.
         */
        fun getOSName(): String? {
            var fieldName: String? = null
            for (f in Build.VERSION_CODES::class.java.fields) {
                var version = 0
                try {
                    // These fields are static, so the receiver object is ignored; a field that
                    // cannot be read as an int stays at 0 and never matches a real SDK level.
                    version = f.getInt(Any())
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
                if (version == Build.VERSION.SDK_INT) { fieldName = f.getName() }
            }
            return fieldName
        }

        /**
         * Both names are force-unwrapped, so a null pkg or cls throws; the result is true only
         * when the package manager resolves that exact component.
         */
        fun hasActivity(context: Context, pkg: String?, cls: String?): Boolean {
            val intent = Intent().apply {
                setClassName(pkg!!, cls!!)
            }
            val resInfo = context.packageManager.resolveActivity(intent, 0)
            return (resInfo != null)
        }

        /**
         * Creates the instance once; later calls leave the existing one in place.
         */
        fun firebaseAnalyticsInitial() {
            if (!Companion::firebaseAnalytics.isInitialized) {
                firebaseAnalytics = Firebase.analytics
            }
        }

        /**
         * Adds "platform" and "ec_account" to the bundle before logging, which also changes a
         * bundle the caller passed in, and sets the user ID to ec_account before every event.
         */
        fun FirebaseAnalytics(name: String, param: Bundle?, ec_account: String) {
            val bundle = if (param ==null) Bundle() else param
            bundle.putString("platform", "Android")
            bundle.putString("ec_account", ec_account)
            if (!Companion::firebaseAnalytics.isInitialized) firebaseAnalyticsInitial()
            if (!Companion::firebaseAnalytics.isInitialized) return
            firebaseAnalytics.run {
                setUserId(ec_account)
                logEvent(name, bundle)
            }
        }

        /**
         * Copies every bundle entry into a map for AppsFlyer; the !! means a key holding a null
         * value throws before anything is logged.
         */
        fun appsFlyerAnalytics(context: Context, name: String, param: Bundle?) {
            val bundle = if (param ==null) Bundle() else param
            val paramHashMap : MutableMap<String, Any> = HashMap()

            for (key in bundle.keySet()) { paramHashMap[key] = bundle.get(key)!! }

            AppsFlyerLib.getInstance().logEvent(context, name, paramHashMap)
        }

        /**
         * Builds a new bundle in which known upper-case keys are renamed to their fb_ names; other
         * keys are copied only when their value is a String, an Int or an ArrayList, and any other
         * type is dropped.
         */
        fun metaAnalytics(ctx: Context, name: String, param: Bundle?){
            val bundle = Bundle()
            param?.keySet()?.let { keys ->
                for (key in keys) {
                    when (key) {
                        "CONTENT_TYPE" -> bundle.putString("fb_content_type", param.getString("CONTENT_TYPE"))
                        "CURRENCY" -> bundle.putString("fb_currency", param.getString("CURRENCY"))
                        "CONTENT_ID" -> bundle.putString("fb_content_id", param.getString("CONTENT_ID"))
                        "CONTENT" -> if (param.get("CONTENT") is String) {
                            bundle.putString("fb_content", param.getString("CONTENT"))
                        } else if (param.get("CONTENT") is ArrayList<*>) {
                            bundle.putStringArrayList("fb_content", param.getStringArrayList("CONTENT"))
                        }
                        "NUM_ITEMS" -> bundle.putInt("fb_num_items", param.getInt("NUM_ITEMS"))
                        "PAYMENT_INFO_AVAILABLE" -> bundle.putInt("fb_payment_info_available", param.getInt("PAYMENT_INFO_AVAILABLE"))
                        else -> if (param.get(key) is String) {
                            bundle.putString(key, param.getString(key))
                        } else if (param.get(key) is Int) {
                            bundle.putInt(key, param.getInt(key))
                        } else if (param.get(key) is ArrayList<*>) {
                            bundle.putStringArrayList(key, param.getStringArrayList(key))
                        }
                    }
                }
            }
            // A new logger is created on each call; four event names are renamed to their
            // fb_mobile_ forms, and any other name is sent unchanged.
            AppEventsLogger.newLogger(ctx).let {
                it.logEvent(when (name) {
                    "view_item" -> "fb_mobile_content_view"
                    "add_to_cart" -> "fb_mobile_add_to_cart"
                    "begin_checkout" -> "fb_mobile_initiated_checkout"
                    "purchase" -> "fb_mobile_purchase"
                    else -> name
                }, bundle)
            }
        }

        /**
         * Logs every pair at info level, then dispatches by event name; both spellings of the
         * custom-event name reach onCustomEvent, and an unknown name is only logged.
         */
        fun insiderAnalytics(context: Context, name: String, map: Map<String, Any?>) {

            for ((key, value) in map) {
                Log.i("InsiderAnalytics", "key = $key, value = $value")
            }

            when (name) {
                "insiderCoutomeEvent" -> InsiderHandlers.onCustomEvent(map)
                "insiderCustomEvent" -> InsiderHandlers.onCustomEvent(map)
                "insiderCartClear" -> InsiderHandlers.onCartCleared()
                "insiderItemAddedToCart" -> InsiderHandlers.onItemAddedToCart(map)
                "insiderItemRemovedFromCart" -> InsiderHandlers.onItemRemoveFromCart(map)
                "insiderConfirmationPageView" -> InsiderHandlers.onConfirmationPageView(map)
                "insiderListingPageView" -> InsiderHandlers.onListingPageView(map)
                "insiderVisitProductDetailPage" -> InsiderHandlers.onVisitProductDetail(map)
                "insiderCartPageView" -> InsiderHandlers.onCartPageView(map)
                "insiderLastPurchaseDate" -> InsiderHandlers.onLastPurchase()
                "insiderLastPurchaseCategory" -> InsiderHandlers.onLastPurchaseCategory(map)
                "insiderCouponInfo" -> InsiderHandlers.onCouponInfo(map)
                "insiderRedeemPointAmount" -> InsiderHandlers.onSendReedPoint(context)
                else -> {}
            }
        }

        /**
         * Stores the link through setPref, so the write is synchronous and goes to the SHARE_NAME
         * file.
         */
        fun setDynamicLinkUri(context: Context, url: String) {
            setPref(context, "FIREBASE_DL_URL", url)
        }

        /**
         * Read-once: a stored link is parsed, then removed, so a second call returns null until
         * setDynamicLinkUri runs again.
         */
        fun getDynamicLinkUri(context: Context) : Uri? {
            var uri: Uri? = null
            getPref(context, "FIREBASE_DL_URL")?.apply {
                uri = Uri.parse(this)
                clearPref(context, "FIREBASE_DL_URL")
            }
            return uri
        }

        /**
         * Builds the HTTP client before checking the context, so a null context still builds one
         * but returns null instead of a loader.
         */
        fun initUntrustImageLoader(context: Context?): ImageLoader? {

            lateinit var okHttpClient: OkHttpClient

            // 網域以平台預設方式驗證
            okHttpClient = OkHttpClient.Builder()
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .build()

            // OPPO 裝置於 Android 13 (API 33) 另外信任所有憑證
            if (Build.MANUFACTURER == "OPPO" && Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                // Create a trust manager that does not validate certificate chains
                val trustAllCerts = arrayOf<TrustManager>(
                    object : X509TrustManager {
                        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

                        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

                        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                    }
                )

                // Install the all-trusting trust manager
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, java.security.SecureRandom())

                // Create an ssl socket factory with our all-trusting manager
                val sslSocketFactory = sslContext.socketFactory

                okHttpClient = OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
                    .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .build()
            }

            // Inside both cache builders, it is still the non-null context from this let; the
            // memory cache uses a quarter of the memory Coil sizes against, and the disk cache
            // uses 2% in an image_cache folder under cacheDir.
            return context?.let {
                ImageLoader.Builder(it)
                    .memoryCache {
                        coil.memory.MemoryCache.Builder(it)
                            .maxSizePercent(0.25)
                            .build()
                    }
                    .diskCache {
                        coil.disk.DiskCache.Builder()
                            .directory(it.cacheDir.resolve("image_cache"))
                            .maxSizePercent(0.02)
                            .build()
                    }
                    .okHttpClient(okHttpClient)
                    .build()
            }
        }

        /**
         * Accepts only exactly ten digits starting with 09 and replaces the leading 0 with +886,
         * e.g. "0912345678" becomes "+886912345678"; spaces, dashes or an existing +886 give null.
         */
        fun formatTaiwanMobileNumber(number: String): String? {
            val regex = Regex("^09[0-9]{8}$")
            return if (number.matches(regex)) {
               "+886" + number.drop(1)
            } else null
        }

        /**
         * Invite codes are stored under "invite_code" in the SHARE_NAME file, which
         * getInviteCode(Context) reads and clearInviteCode removes.
         */
        fun saveInviteCode(ctx: Context, code: String) {
            setPref(ctx, "invite_code", code)
        }

        fun getInviteCode(ctx: Context): String? {
            return getPref(ctx, "invite_code")
        }

        fun clearInviteCode(ctx: Context?) {
            return clearPref(ctx, "invite_code")
        }

        /**
         * Both values are in seconds: the last-shown time comes from "app_prefs", written by
         * setShowMgmPromotion, and the interval defaults to 86400.
         */
        fun isShowMgmPromotion(context: Context) : Boolean {

            val timestamp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getLong("mgm_promotion_timestamp", 0)

            var interval = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE)
                .getInt(Constants.PREF_MGM_FREQUENCY_KEY, 86400)


            val now = System.currentTimeMillis() / 1000

            // 如果從沒顯示過，或超過 interval 秒，則顯示
            return timestamp == 0L || now - timestamp > interval
        }

        /**
         * Stores the current time in seconds to restart the interval; the KTX edit block applies
         * asynchronously.
         */
        fun setShowMgmPromotion(context: Context) {
            val now = System.currentTimeMillis() / 1000
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit {
                    putLong("mgm_promotion_timestamp", now)
                }
        }

        /**
         * Text and URL are joined by one space; with a null context no chooser is started, and the
         * chooser has no title.
         */
        fun shareApp(context: Context?, text: String, url: String) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "$text $url")
                type = "text/plain"
            }

            context?.let {
                val shareIntent = Intent.createChooser(sendIntent, null)
                context.startActivity(shareIntent)
            }
        }

        /**
         * The clip is labelled "inviteCode" and replaces the current primary clip.
         */
        fun copyTextToClipboard(context: Context?, text: String) {
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("inviteCode", text)
            clipboard.setPrimaryClip(clip)
        }

        /**
         * Overload of getInviteCode(Context) that parses a link instead of reading preferences; it
         * returns null when p is missing or when the inner URL has no invite_code.
         */
        fun getInviteCode(urlUri: Uri): String? {
            // 取得參數 p
            val pRaw = urlUri.getQueryParameter("p") ?: return null

            // URL decode p，得到真正的 invite_code URL
            val decodedInviteUrl = URLDecoder.decode(pRaw, StandardCharsets.UTF_8.name())

            // 解析 invite_code URL ,取得邀請碼
            return decodedInviteUrl.toUri().getQueryParameter("invite_code")
        }

        /**
         * Kept under a key separate from "invite_code", so the user's own code and a received code
         * do not overwrite each other.
         */
        fun saveSelfInviteCode(context: Context?, code : String) {
            setPref(context, "self_invite_code", code)
        }

        /**
         * Returns an empty string rather than null when no code is stored or the context is null.
         */
        fun getSelfInviteCode(context: Context?): String {
            return getPref(context, "self_invite_code") ?: ""
        }
    }
}
