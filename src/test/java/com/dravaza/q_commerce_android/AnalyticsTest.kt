/*
 * Checks under Robolectric that the analytics helpers in Constants pass each event on to Firebase,
 * Insider, Meta and AppsFlyer. Firebase and Insider are checked through the lines logged under
 * their tags. Meta is checked through the event JSON that the Facebook SDK logs in debug mode.
 * AppsFlyer is checked by polling its log, because it sends from its own thread. The last test
 * stores a member profile and reads Insider's current user after onOpenApp.
 */
package com.dravaza.q_commerce_android

import androidx.core.os.bundleOf
import com.appsflyer.AppsFlyerLib
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.internal.FacebookInitProvider
import com.useinsider.insider.Insider
import java.text.SimpleDateFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * The Robolectric application, used as the context for every helper call.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun firebaseAndInsiderGetEachEventWithItsParameters() {
        Constants.FirebaseAnalytics("add_to_cart", bundleOf("item_id" to "p1"), "acc1")
        // The helper must add ec_account from its third argument and platform=Android to the given
        // item_id.
        assertEquals("add_to_cart user=acc1 {ec_account=acc1, item_id=p1, platform=Android}",
            ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg)

        val product = mapOf("product_id" to "p1", "product_name" to "Tea", "taxonomy" to arrayListOf("drinks"),
            "image_url" to "img", "price" to 30.0, "currency" to "TWD", "quantity" to 2.0)
        Constants.insiderAnalytics(ctx, "insiderItemAddedToCart", product)
        Constants.insiderAnalytics(ctx, "insiderConfirmationPageView", product + ("transaction_id" to "Q1"))
        Constants.insiderAnalytics(ctx, "insiderCustomEvent", mapOf("eventName" to "share", "via" to "line"))
        // The product keys are renamed (product_id to id, image_url to image), and quantity 2.0
        // comes back as 2. The confirmation page view becomes itemPurchased with transaction Q1,
        // and the custom event takes eventName as its name and keeps the other keys as parameters.
        assertEquals(listOf("itemAddedToCart {id=p1, name=Tea, taxonomy=[drinks], image=img, price=30.0, currency=TWD, quantity=2}",
            "itemPurchased Q1 {id=p1, name=Tea, taxonomy=[drinks], image=img, price=30.0, currency=TWD, quantity=2}",
            "event share {via=line}"), ShadowLog.getLogsForTag("Insider").map { it.msg })
    }

    @Test
    fun metaAnalyticsLogsTheMappedEventToFacebook() {
        // Initializing the SDK this way makes it read the app id from resources, as the next line
        // checks.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java) // a device runs it at start
        assertEquals(ctx.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId())
        // Debug mode together with APP_EVENTS logging makes the SDK log each event it creates, and
        // that log line is parsed below.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        Constants.metaAnalytics(ctx, "add_to_cart", bundleOf("CONTENT_ID" to "p1", "NUM_ITEMS" to 2, "note" to "x"))
        val created = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").first { it.msg.startsWith("Created app event") }
        // The event's JSON sits between the first and the last single quote of the log line.
        val event = JSONObject(created.msg.substringAfter("'").substringBeforeLast("'"))
        // add_to_cart becomes fb_mobile_add_to_cart, CONTENT_ID and NUM_ITEMS become their fb_
        // names, the number 2 is read back as "2", and the unmapped key note passes through
        // unchanged.
        assertEquals(listOf("fb_mobile_add_to_cart", "p1", "2", "x"),
            listOf("_eventName", "fb_content_id", "fb_num_items", "note").map { event.getString(it) })
    }

    @Test
    fun appsFlyerAnalyticsHandsTheEventToAppsFlyer() {
        // The app never calls init: without a dev key the SDK drops every event.
        AppsFlyerLib.getInstance().setDebugLog(true)
        // The key only lets the SDK accept events in the test; nothing is expected to reach a
        // server.
        AppsFlyerLib.getInstance().init("placeholder-dev-key", null, ctx)
        Constants.appsFlyerAnalytics(ctx, "af_add_to_cart", bundleOf("af_content_id" to "p1"))
        // It sends on a thread of its own and logs only the event's name before the network.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, matching any tag that starts with AppsFlyer and a message
        // that ends with the event name.
        while (ShadowLog.getLogs().none { it.tag.startsWith("AppsFlyer") && it.msg.endsWith("sendTrackingWithEvent: af_add_to_cart") }) {
            assertTrue("no AppsFlyer event", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    @Test
    fun onOpenAppLogsTheStoredMemberIntoInsider() {
        // The member profile is stored as the JSON that signing in saves.
        UserInfoManager.getInstance().saveMemberData(ctx, """{"uuid":"u1","name":"Amy","mobile":"0912345678",
            "email":"amy@example.com","birthday":"1990-05-01"}""")
        InsiderHandlers.onOpenApp(ctx)
        val user = Insider.Instance.currentUser
        // The phone identifier drops the leading 0 and adds +886, so 0912345678 becomes
        // +886912345678. The phone attribute keeps the local form, and surname repeats the name.
        assertEquals(mapOf("email" to "amy@example.com", "phone_number" to "+886912345678", "user_id" to "u1"), user.identifiers)
        assertEquals(mapOf("email" to "amy@example.com", "phone_number" to "0912345678", "push_optin" to true,
            "locale" to "zh_TW", "name" to "Amy", "surname" to "Amy",
            "birthday" to SimpleDateFormat("yyyy-MM-dd").parse("1990-05-01")), user.attributes)
    }
}
