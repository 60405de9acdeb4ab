/*
 * Drives the home page of MainContainerActivity under Robolectric against the local ApiServer. It
 * checks the page's rows, the product cards' quantity buttons, the cart badge, and what the
 * server's basket holds afterwards. Each test signs in, then open() builds the activity and polls
 * until the nine-row table has its coupons and last category filled. row() lays the table out
 * before every read so view holders exist. badge() and basket() read the same total from the
 * screen and from the server, so each change can be checked on both sides.
 */
package com.dravaza.q_commerce_android.views.index

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.MaintainActivity
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.maintain.MaintainData
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.stubs.server.ApiServer
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.components.product.ProductItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IndexFragmentTest : AppTest() {
    private lateinit var activity: MainContainerActivity
    /**
     * These are getters, not stored values. Each read looks the table up in the activity assigned
     * last, and each api read builds a new ApiService.
     */
    private val table get() = activity.findViewById<GHWRecyclerView>(R.id.table_index)
    private val api get() = ApiService(app)

    /** Opens the home page and waits for every row: the fixed ones, coupons and the popular categories. */
    private fun open() {
        activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        // Nine rows alone are not enough, because the coupon row and the last category row fill in
        // later. The wait also needs a coupon name in row 6 and some text in row 8.
        waitUntil { table.adapter!!.itemCount == 9 && row(6).texts().contains("乳品9折") && row(8).texts().isNotEmpty() }
    }

    private fun row(i: Int): View {
        // Measures and lays out a 1080 by 20000 table on every call so the RecyclerView binds
        // holders for its rows. With no layout, findViewHolderForAdapterPosition returns null.
        table.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        table.layout(0, 0, 1080, 20000)
        // A row with no holder gives a new empty View, so texts() returns an empty list instead of
        // throwing. This lets waitUntil keep polling.
        return table.findViewHolderForAdapterPosition(i)?.itemView ?: View(app)
    }

    /**
     * Collects every TextView's text under the view in depth-first order. Views that are neither a
     * TextView nor a ViewGroup add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> children.flatMap { it.texts() }.toList()
        else -> listOf()
    }

    /**
     * Searches only the product grids of rows 7 and 8. single() throws if no card, or more than
     * one card, has that description.
     */
    private fun card(name: String) = (7..8).flatMap { (row(it) as ViewGroup).findViewById<ViewGroup>(R.id.grid_cate_product).children }
        .filterIsInstance<ProductItemView>().single { it.findViewById<TextView>(R.id.txt_product_desc).text == name }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Material's getBadge returns null when the cart tab has no badge, so the !! throws if this is
     * called before a badge exists.
     */
    private fun badge() = activity.findViewById<BottomNavigationView>(R.id.tabs).getBadge(R.id.tab_cart)!!
    /**
     * Asks the server for the basket and maps each product number to its count. If a product
     * number repeated, associate would keep the later count.
     */
    private fun basket() = api.infoAPI(null).execute().body()!!.data.cart.productCount.associate { it.productNo to it.count }

    @Test
    fun rowsShowTheChosenStoresShop() {
        signIn()
        open()
        assertEquals("中正門市", activity.findViewById<TextView>(R.id.txt_store).text)
        // Only the first row's texts that start with # are compared, so its other labels can
        // change freely.
        assertEquals(listOf("#訂單號：Q24000123"), row(0).texts().filter { it.startsWith("#") })
        assertEquals(2, row(2).findViewById<ViewGroup>(R.id.grid_banner).childCount) // the third banner is another store's
        assertEquals(listOf("新客折50", "乳品9折", "免運券"), row(6).findViewById<ViewGroup>(R.id.grid_ticket).children
            .map { it.findViewById<TextView>(R.id.txt_ticket_name).text.toString() }.toList())
        assertEquals("蔬菜水果", row(7).findViewById<TextView>(R.id.txt_title_name).text)
        assertEquals("乳品飲料", row(8).findViewById<TextView>(R.id.txt_title_name).text)
        assertEquals("2", card("香蕉").findViewById<TextView>(R.id.txt_current_qty).text) // the basket's count
        // The badge shows the basket total, which is 2 before any change.
        assertEquals(2, badge().number)
    }

    @Test
    fun plusThenPlusRaisesTheBasketAndTheBadge() {
        signIn()
        open()
        val card = card("有機小白菜")
        // btn_add puts the first unit in the basket, taking the badge from 2 to 3. Then
        // btn_qty_plus makes it 4, and the server holds 2 of P1001.
        card.tap(R.id.btn_add)
        // Each tap waits for the badge, so the next tap starts from the server's answer to the one
        // before.
        waitUntil { badge().number == 3 }
        card.tap(R.id.btn_qty_plus)
        waitUntil { badge().number == 4 }
        assertEquals(2, basket()["P1001"])
    }

    @Test
    fun minusToZeroRemovesTheProduct() {
        signIn()
        open()
        val card = card("香蕉")
        // The card starts at the 2 checked in the first test, so two minus taps take the badge to
        // 1 and then to 0.
        card.tap(R.id.frame_add_text)
        card.tap(R.id.btn_qty_minus)
        waitUntil { badge().number == 1 }
        card.tap(R.id.btn_qty_minus)
        waitUntil { badge().number == 0 }
        // At zero the badge is hidden rather than showing 0, and the server's basket is empty.
        assertFalse(badge().isVisible)
        assertEquals(mapOf<String, Int>(), basket())
    }

    @Test
    fun deliveryToggleReachesTheServer() {
        signIn()
        open()
        activity.findViewById<View>(R.id.btn_delivery).performClick()
        // The address line hides at once, checked before waiting on any answer.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.txt_address).visibility)
        // The server charges delivery on a small order only while the member's method is delivery.
        waitUntil { api.reorderAPI("CC24000123").execute().body()!!.data.shippingTotal == 0.0 }
    }

    @Test
    fun refreshBroadcastReloads() {
        signIn()
        open()
        // Changes the basket on the server behind the page: P1001 goes to 3. The badge can reach 2
        // + 3 = 5 only after the page reloads.
        api.productUpdateAPI("P1001", "", 3).execute()
        // setPackage limits the broadcast to this app. The refresh method extra is followed by the
        // reload the wait expects.
        app.sendBroadcast(Intent(IndexFragment.INDEX_BROADCAST_KEY).putExtra("method", "refresh").setPackage(app.packageName))
        waitUntil { badge().number == 5 && card("有機小白菜").findViewById<TextView>(R.id.txt_current_qty).text == "3" }
    }

    @Test
    fun failedQuantityChangeStepsBackWithTheAlert() {
        signIn()
        api.productUpdateAPI("P2002", "", 24).execute() // its most per order
        // The cap is set before open(), so the page loads with 24 already in the basket and a
        // badge of 2 + 24 = 26.
        open()
        val card = card("無糖綠茶")
        card.tap(R.id.frame_add_text)
        // One plus asks for 25, which is over the limit. The alert shows, and the card steps back
        // to 24.
        card.tap(R.id.btn_qty_plus)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("無糖綠茶每次最多購買24件", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_content).text)
        assertEquals("24", card.findViewById<TextView>(R.id.txt_ctrl_qty).text)
        // The badge and the server both keep the old totals.
        assertEquals(26, badge().number)
        assertEquals(24, basket()["P2002"])
    }

    @Test
    fun failedLoadEndsTheProgressAndARefreshLoadsThePage() {
        signIn()
        // Takes the port from the base URL, so one ending in :8080/ gives 8080. The restarted
        // server then listens where the app still points.
        val port = server.baseUrl.substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        // Both are required: the progress dialog closed and the generic error alert shown. A
        // progress dialog left open would time out here.
        waitUntil { activity.progressDialog?.isShowing == false && ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_content)?.text == "系統異常，請稍後再試" }
        // The restarted server is assigned back to server so the shared helpers use it. Sign-in
        // runs again against it.
        server = ApiServer(port = port).start()
        signIn()
        app.sendBroadcast(Intent(IndexFragment.INDEX_BROADCAST_KEY).putExtra("method", "refresh").setPackage(app.packageName))
        waitUntil { table.adapter!!.itemCount == 9 && row(8).texts().isNotEmpty() }
    }

    @Test
    fun orderRowTimerStopsWithThePageAndStartsAgainWithIt() {
        // Counts live threads named with java.util.Timer's default prefix. This is how the order
        // row's timer is seen.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") && it.isAlive }
        // Counted before sign-in, so timers that already exist are left out of the comparison.
        val before = timers()
        signIn()
        open()
        // Rebinds row 0. The wait then expects exactly one more Timer thread than at the start.
        table.adapter!!.notifyItemChanged(0)
        waitUntil { row(0).texts().contains("#訂單號：Q24000123") && timers() == before + 1 }
        // Leaving for the category tab must stop that timer, so the count returns to its starting
        // value.
        activity.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_category
        waitUntil { timers() == before }
        // Back returns to the home tab. Binding row 0 again must start exactly one timer, not two.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { row(0).texts().contains("#訂單號：Q24000123") && timers() == before + 1 }
    }

    @Test
    fun maintenanceWindowOpensTheMaintenancePage() {
        // The window runs from an hour ago to an hour ahead in this pattern, so the current time
        // falls inside it.
        val f = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val now = System.currentTimeMillis()
        val window = MaintainData(true, "系統維護中", f.format(Date(now - 3600_000)), f.format(Date(now + 3600_000)), 30, true, listOf())
        // Written into the preferences the app reads before the activity is built. commit()
        // finishes the write before the next line runs.
        app.getSharedPreferences("JSPAPP_PREF", 0).edit().putString("MAINENANCE_KEY", Gson().toJson(MaintainModel("200", window, ""))).commit()
        Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        // Drains the queue of started activities until the maintenance activity appears. If it
        // never appears, the sequence ends at null and first() throws.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == MaintainActivity::class.java.name }
        assertEquals("系統維護中", started.getStringExtra("message"))
    }
}
