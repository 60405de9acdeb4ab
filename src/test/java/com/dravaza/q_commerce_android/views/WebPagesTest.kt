/*
 * Tests how the app's web pages deal with their content: the URL and cookie a page loads with, the
 * JavaScriptReceiver bridge, SSL errors, link handling, network checks and cleanup. The call
 * helper plays the page's script. It passes a JSON object with fnName and params to callAppFn,
 * runs the main looper, and returns the URL last loaded into the web view, which is how the app
 * replies through a callWebFn script. The reply and decoded helpers unwrap that script and its
 * Base64 values. Pages are reached through MainContainerActivity navigation, through
 * StoreActivity, or through an InappWebActivity built from the intent the main screen started.
 */
package com.dravaza.q_commerce_android.views

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.networkactivity
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.category.CategoryFragment
import com.dravaza.q_commerce_android.views.components.webview.CustomWebView
import com.dravaza.q_commerce_android.views.inappweb.InappWebActivity
import com.dravaza.q_commerce_android.views.mgm.InviteFragment
import com.dravaza.q_commerce_android.views.product.ProductFragment
import com.dravaza.q_commerce_android.views.store.Map8StoreFragment
import com.dravaza.q_commerce_android.views.store.StoreActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : AppTest() {
    /**
     * Dispatch JSON that tests save and expect back; its storeId is the value appended to category
     * URLs.
     */
    private val dispatch = """{"storeId":"101","addressId":"","shippingModel":"1"}"""

    private fun main() = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()

    /** The in-app page the main screen has just started. */
    private fun inappStartedBy(main: MainContainerActivity) =
        Robolectric.buildActivity(InappWebActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

    private fun web(page: Fragment) =
        page.requireView().findViewById<LinearLayout>(R.id.main_webview_frame).getChildAt(0) as CustomWebView

    /** Plays the page: calls the bridge as its script would, and returns the reply the app loads. */
    private fun call(wv: CustomWebView, fnName: String, params: Map<String, Any> = emptyMap()): String {
        // Fetches the object the app registered under this name on the web view, the same one the
        // page's script calls.
        val receiver = shadowOf(wv).getJavascriptInterface("JavaScriptReceiver") as CustomWebView.JavaScriptReceiver
        receiver.callAppFn(Gson().toJson(mapOf("fnName" to fnName, "params" to params)))
        // Replies are posted to the main looper, so the looper is drained before the last loaded
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(wv).lastLoadedUrl
    }

    private fun reply(url: String): Map<*, *> =
        Gson().fromJson(url.removePrefix("javascript:callWebFn('").removeSuffix("')"), Map::class.java)

    private fun decoded(reply: Map<*, *>, key: String) =
        String(Base64.decode((reply["params"] as Map<*, *>)[key] as String, Base64.NO_WRAP))

    /** A link the user follows in the page. */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun aPageLoadsItsUrlWithTheMembersCookie() {
        signIn()
        UserInfoManager.getInstance().saveDispatchData(app, dispatch)
        val main = main()
        main.go2Category("https://quickshop.example/category/list/7")
        shadowOf(Looper.getMainLooper()).idle()
        val page = main.supportFragmentManager.findFragmentByTag("CATEGORY") as CategoryFragment
        // The storeId from the saved dispatch data is appended to the category URL as a query
        // parameter.
        assertEquals("https://quickshop.example/category/list/7?storeId=101", shadowOf(web(page)).lastLoadedUrl)
        assertEquals(UserInfoManager.getInstance().getCookie(app), CookieManager.getInstance().getCookie("https://quickshop.example/"))
        // A link the page follows on the shop's site stays in the page and gets the cookie too.
        CookieManager.getInstance().removeAllCookies(null)
        // A false result means the web view loads the link itself.
        assertFalse(shadowOf(web(page)).webViewClient.shouldOverrideUrlLoading(web(page), link("https://shop.example/product/P100")))
        assertEquals(UserInfoManager.getInstance().getCookie(app), CookieManager.getInstance().getCookie("https://shop.example/"))
    }

    @Test
    fun fetchLoginAndMemberDataAnswerWithTheStoredSessionAndMember() {
        signIn()
        val main = main()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!)
        val login = reply(call(wv, "fetchLoginData"))
        assertEquals("sendLoginData", login["fnName"])
        assertEquals(UserInfoManager.getInstance().getCookie(app), decoded(login, "cookie"))
        // The token is compared as plain text, unlike the Base64 cookie.
        assertEquals(UserInfoManager.getInstance().getToken(app), (login["params"] as Map<*, *>)["token"])
        val member = reply(call(wv, "fetchMemberData"))
        assertEquals(UserInfoManager.getInstance().getMemberData(app, false), decoded(member, "data"))
    }

    @Test
    fun anOutsidePageInTheInAppBrowserGetsNoLoginDataAndKeepsTheCookie() {
        signIn()
        val main = main()
        main.go2InappWeb("https://news.example/article")
        val inapp = inappStartedBy(main)
        shadowOf(Looper.getMainLooper()).idle()
        val cookie = UserInfoManager.getInstance().getCookie(app)
        // An outside page gets no callWebFn reply, so the last loaded URL is still the article.
        assertEquals("https://news.example/article", call(web(inapp.inappWebFragment), "fetchLoginData"))
        // An update from that page must leave the member's stored cookie unchanged.
        call(web(inapp.inappWebFragment), "updateLoginData", mapOf("data" to mapOf("cookie" to "news")))
        assertEquals(cookie, UserInfoManager.getInstance().getCookie(app))
    }

    @Test
    fun anInvalidCertificateStopsThePage() {
        signIn()
        val main = main()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        val answers = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { answers += "proceed" }
            override fun cancel() { answers += "cancel" }
        }
        val wv = web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!)
        // A null SslError is enough here; the client must cancel, not proceed, and show the
        // invalid-certificate message.
        shadowOf(wv).webViewClient.onReceivedSslError(wv, handler, null)
        assertEquals(listOf("cancel"), answers)
        assertEquals(app.getString(R.string.notification_error_ssl_cert_invalid),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_content).text.toString())
    }

    @Test
    fun theStorePageOutlivesLinksItCannotOpenAndANetworkCheck() {
        signIn()
        val intent = Intent(app, StoreActivity::class.java).putExtra("tbGoogleSwitch", "GOOGLE")
        val store = Robolectric.buildActivity(StoreActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = web(store.supportFragmentManager.findFragmentByTag("STORE")!!)
        // With activity checks on, starting an activity that nothing can handle throws, so the
        // links below must be handled without such a start reaching the test.
        shadowOf(app).checkActivities(true)
        // A payment app that is not installed, and a site outside the shop.
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, link("jkos://pay?order=1")))
        assertTrue(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, link("https://maps.example/place")))
        // appNetCheck must open the network activity while the store activity keeps running.
        call(wv, "appNetCheck")
        assertEquals(networkactivity::class.java.name, shadowOf(store).nextStartedActivity.component!!.className)
        assertFalse(store.isFinishing)
    }

    @Test
    fun networkChecksWhileOfflineOpenTheNetworkPageOnce() {
        signIn()
        val main = main()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!)
        // No active network makes the device look offline to the check.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        call(wv, "checkNetworkStatus")
        // Drains every intent started so far, and the network activity must be among them.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == networkactivity::class.java.name })
        // A second check soon after opens nothing more.
        Thread.sleep(200)
        call(wv, "checkNetworkStatus")
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aClosedPageGivesBackItsWebViewAndStopsListening() {
        signIn()
        val main = main()
        // Counts receivers for the cart-update broadcast, compared before the page opens and after
        // it is gone.
        fun listening() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("com.qcommerce.updateCart.broadcast") }
        val before = listening()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!)
        main.go2Search(null)
        shadowOf(Looper.getMainLooper()).idle()
        // Leaving the category page for search loads about:blank into its web view.
        assertEquals("about:blank", shadowOf(wv).lastLoadedUrl)
        // Two pops leave both pages, so their receivers must be gone and the count must match the
        // starting one.
        main.popBack()
        main.popBack()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, listening())
    }

    @Test
    fun showDispatchSettingOpensTheStorePageTheSwitchNames() {
        signIn()
        val main = main()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        // The tbGoogleSwitch value chooses which store page the started intent opens.
        call(web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!), "showDispatchSetting", mapOf("tbGoogleSwitch" to "TB"))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, intent.component!!.className)
        // An isShowDetail of true must become showDetail=1 on the dispatch setting URL.
        val store = Robolectric.buildActivity(StoreActivity::class.java, intent.putExtra("isShowDetail", "true")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = store.supportFragmentManager.findFragmentByTag("STORE") as Map8StoreFragment
        assertEquals("https://shop.example/dispatchV2/setting?showDetail=1", shadowOf(web(page)).lastLoadedUrl)
        // backHome with needRefresh must close the store activity.
        call(web(page), "backHome", mapOf("needRefresh" to "true"))
        assertTrue(store.isFinishing)
    }

    @Test
    fun go2MgmLeavesThePageForInviteFriends() {
        signIn()
        val main = main()
        main.go2Category()
        shadowOf(Looper.getMainLooper()).idle()
        // go2Mgm replaces the category page in the frame container with the invite page.
        call(web(main.supportFragmentManager.findFragmentByTag("CATEGORY")!!), "go2Mgm")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_container) is InviteFragment)
    }

    @Test
    fun saveDispatchDataThenFetchDispatchDataReturnsWhatWasSaved() {
        signIn()
        val intent = Intent(app, StoreActivity::class.java).putExtra("tbGoogleSwitch", "GOOGLE")
        val store = Robolectric.buildActivity(StoreActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val wv = web(store.supportFragmentManager.findFragmentByTag("STORE")!!)
        // The data param is the dispatch JSON as a string, and fetchDispatchData sends it back
        // Base64-encoded.
        call(wv, "saveDispatchData", mapOf("data" to dispatch))
        val saved = Gson().fromJson(decoded(reply(call(wv, "fetchDispatchData")), "data"), Map::class.java)
        assertEquals("101", saved["storeId"])
        // The fetched data also carries receiverPhone, filled with the signed-in member's mobile,
        // although the saved JSON had no such field.
        assertEquals(MEMBER_MOBILE, saved["receiverPhone"])
    }

    @Test
    fun go2PdpFromAnInAppPageOpensTheProductPage() {
        signIn()
        val main = main()
        main.go2InappWeb("https://shop.example/event/summer")
        val inapp = inappStartedBy(main)
        shadowOf(Looper.getMainLooper()).idle()
        // The pid query value becomes the product path, and the remaining utm parameter is kept.
        call(web(inapp.inappWebFragment), "go2PDP", mapOf("url" to "https://shop.example/p?pid=P2001&utm=event"))
        // Runs main-looper tasks due within the next 100 ms as well as those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(inapp.isFinishing)
        val page = main.supportFragmentManager.findFragmentByTag("PRODUCT") as ProductFragment
        assertEquals("https://shop.example/product/P2001?utm=event", shadowOf(web(page)).lastLoadedUrl)
    }

    @Test
    fun memberContentCellShowsItsContentInTheInAppPage() {
        signIn()
        val main = main()
        main.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_member
        shadowOf(Looper.getMainLooper()).idle()
        // The privacy cell opens the in-app page with HTML content set through loadDataWithBaseURL
        // rather than a URL. That content arrives asynchronously, hence the wait.
        main.findViewById<android.view.View>(R.id.cell_privacy).performClick()
        val inapp = inappStartedBy(main)
        val wv = web(inapp.inappWebFragment)
        waitUntil { shadowOf(wv).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(wv).lastLoadDataWithBaseURL.data.contains("<h1>隱私權政策</h1>"))
        // The close button must finish the in-app activity.
        inapp.findViewById<android.view.View>(R.id.btn_close).performClick()
        assertTrue(inapp.isFinishing)
    }
}
