/*
 * Runs the launcher and the main container activity under Robolectric against the stub server and
 * checks navigation. It covers launch routing by sign-in state, the bottom tabs and back button,
 * the promotion banner, the empty-cart alert, deep links, the relogin broadcast and order
 * notifications. Before each test, the installed version name is set to the server's latest so
 * that the launcher passes its version check. Helpers read the fragment in the frame container,
 * find a shown dialog by its text, and read the URL a page's web view last loaded. Asynchronous
 * results are awaited with waitUntil, and queued main-looper work is run with idle.
 */
package com.dravaza.q_commerce_android.views

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.cart.CartFragment
import com.dravaza.q_commerce_android.views.category.CategoryFragment
import com.dravaza.q_commerce_android.views.index.IndexFragment
import com.dravaza.q_commerce_android.views.launch.LaunchActivity
import com.dravaza.q_commerce_android.views.login.LoginActivity
import com.dravaza.q_commerce_android.views.member.MemberFragment
import com.dravaza.q_commerce_android.views.ongoing.TrackingFragment
import com.dravaza.q_commerce_android.views.product.ProductFragment
import com.dravaza.q_commerce_android.views.userorder.UserOrderFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainContainerActivityTest : AppTest() {

    @Before
    fun sameVersionAsTheServer() {
        // Calls the version API synchronously against the stub and copies its latest Android
        // version into the package info of the app under test.
        val latest = ApiService(app).checkAppVersionAPI().execute().body()!!.data.android.latest
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = latest
    }

    /** Starts the launcher and returns the activity it opens once the version check passes. */
    private fun launch(data: Uri? = null): Intent {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, data)).setup()
        var next: Intent? = null
        // Started intents without a component are skipped, and polling continues until one naming
        // an activity appears; that intent is captured in next.
        waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.also { next = it } != null }
        return next!!
    }

    private fun home(intent: Intent? = null) = Robolectric.buildActivity(MainContainerActivity::class.java, intent).setup().get()
    private val MainContainerActivity.page: Fragment? get() = supportFragmentManager.findFragmentById(R.id.frame_container)
    private val MainContainerActivity.tabs: BottomNavigationView get() = findViewById(R.id.tabs)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Matches only dialogs still showing whose content view holds exactly this text, and returns
     * the last match or null.
     */
    private fun alert(text: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.text_content)?.text?.toString() == text }
    /**
     * Expects the page's web view as the first child of its webview frame; a page without a view
     * throws.
     */
    private fun Fragment.loadedUrl() = shadowOf(view!!.findViewById<LinearLayout>(R.id.main_webview_frame).getChildAt(0) as WebView).lastLoadedUrl

    @Test
    fun launchOpensSignInWithoutMemberAndHomeWithOne() {
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
        signIn()
        // The intent the launcher started is passed into the main activity, as the system would
        // do.
        val main = home(launch().also { assertEquals(MainContainerActivity::class.java.name, it.component!!.className) })
        assertTrue(main.page is IndexFragment)
        assertTrue(main.tabs.isShown)
    }

    @Test
    fun eachTabShowsItsPageAndOnlyHomeTheBottomBar() {
        signIn()
        val main = home()
        // Waiting first makes the basket known before the cart tab is chosen, since an empty
        // basket alerts instead of opening the page.
        waitUntil { main.tabs.getBadge(R.id.tab_cart)?.number == 2 } // the seeded basket
        for ((tab, page) in listOf(R.id.tab_category to CategoryFragment::class, R.id.tab_cart to CartFragment::class,
                R.id.tab_order to UserOrderFragment::class, R.id.tab_member to MemberFragment::class)) {
            // For every tab, the loop checks both directions: the tab must open its page and hide
            // the bar, and back must restore home and the bar.
            main.tabs.selectedItemId = tab
            idle()
            assertTrue(page.isInstance(main.page))
            assertEquals(View.GONE, main.tabs.visibility)
            main.onBackPressedDispatcher.onBackPressed()
            idle()
            assertTrue(main.page is IndexFragment)
            assertEquals(View.VISIBLE, main.tabs.visibility)
        }
    }

    @Test
    fun promotionShowsOnHomeUntilDismissedForItsWindow() {
        signIn()
        val main = home()
        val promotion = main.findViewById<View>(R.id.mgm_promotion_view)
        assertEquals(View.VISIBLE, promotion.visibility)
        main.findViewById<View>(R.id.mgm_promotion_cancel).performClick()
        assertEquals(View.GONE, promotion.visibility)
        // The banner is checked again after a round trip through the category page, so the
        // dismissal must outlast leaving home.
        main.tabs.selectedItemId = R.id.tab_category
        idle()
        main.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(main.page is IndexFragment)
        assertEquals(View.GONE, promotion.visibility)
    }

    @Test
    fun cartTabWithAnEmptyBasketAlertsAndStaysHome() {
        signIn()
        // Empties the stub server's basket before the activity loads it.
        ApiService(app).productRemoveAPI("P1002", "").execute()
        val main = home()
        // Waiting for the store id lets the home page finish loading before the tap.
        waitUntil { UserInfoManager.getInstance().getStoreId(app) != null }
        main.tabs.selectedItemId = R.id.tab_cart
        idle()
        assertNotNull(alert("還沒有加入商品喔~"))
        assertTrue(main.page is IndexFragment)
    }

    @Test
    fun deepLinkOpensItsProductPage() {
        signIn()
        val target = "https://shop.example/product/P2002?product=P2002"
        // The link parameter carries the target URL in standard Base64 without line breaks, and
        // the product page must load that URL unchanged.
        val main = home(launch(Uri.parse("c4qc://open?link=" + Base64.encodeToString(target.toByteArray(), Base64.NO_WRAP))))
        waitUntil { main.page is ProductFragment }
        idle()
        assertEquals(target, main.page!!.loadedUrl())
    }

    @Test
    fun deepLinkInUrlSafeBase64IsDroppedAndHomeStays() {
        signIn()
        val target = "https://shop.example/search?search=有機小白菜" // its URL-safe Base64 holds a "_"
        val main = home(launch(Uri.parse("c4qc://open?link=" + Base64.encodeToString(target.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))))
        // The stored deep link is cleared even though this one is not opened, and the home page
        // must stay.
        waitUntil { UserInfoManager.getInstance().getDeeplink(app) == null }
        idle()
        assertTrue(main.page is IndexFragment)
    }

    @Test
    fun reloginBroadcastEndsAtSignIn() {
        signIn()
        val main = home()
        waitUntil { UserInfoManager.getInstance().getStoreId(app) != null }
        // A replaced token makes the next profile call fail.
        UserInfoManager.getInstance().saveToken(app, "expired")
        ApiService(app).memberProfileAPI().execute() // answered 401: the app broadcasts relogin
        waitUntil { alert("請重新進行登入") != null }
        // Confirming the alert must start sign-in, finish this activity and clear the stored
        // token.
        alert("請重新進行登入")!!.findViewById<TextView>(R.id.text_confirm).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        assertNull(UserInfoManager.getInstance().getToken(app))
    }

    @Test
    fun broadcastAfterTheInAppWebPageIsHandledOnce() {
        signIn()
        val controller = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        controller.get().go2InappWeb("https://shop.example/activity/spring")
        controller.pause().stop().restart().start().resume() // the in-app web page in front, then back
        // The broadcast comes after the activity went through stop and restart, and exactly one
        // dialog with this text may appear.
        app.sendBroadcast(Intent("com.qcommerce.global.broadcast").putExtra("method", "relogin").setPackage(app.packageName))
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.text_content)?.text == "請重新進行登入" })
    }

    @Test
    fun orderNotificationOpensTheOrdersTrackingPage() {
        signIn()
        // Takes the first shipping row's transaction number, so the notification names an order
        // the stub server knows.
        val tranNo = ApiService(app).shippingInfoAPI().execute().body()!!.data.shippingInfo!!.rows[0].sfcc_transaction_no
        val controller = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        // newIntent delivers the notification to an activity that is already running, and the
        // tracking URL must end with this number and the list query source.
        controller.newIntent(Intent("NOTIFY_OPEN_ORDER").putExtra("tranNo", tranNo))
        idle()
        val page = controller.get().page
        assertTrue(page is TrackingFragment)
        assertEquals("https://shop.example/order/detail/$tranNo?query_source=list", page!!.loadedUrl())
        // A tap that starts the app goes to the order too.
        val cold = Robolectric.buildActivity(MainContainerActivity::class.java, Intent("NOTIFY_OPEN_ORDER").putExtra("tranNo", tranNo)).setup()
        idle()
        assertTrue(cold.get().page is TrackingFragment)
    }
}
