/*
 * Tests the orders tab and the GHWRecyclerView it lists with. It covers the two groups of rows,
 * reordering a delivered order into the basket, and the alert and progress dialog with the server
 * gone. It also covers a reorder answer that arrives after the screen closes, and the table's
 * order of header, section titles, rows and footer. openOrders signs in, opens the order tab and
 * waits for items. It then lays the list out at 1080 by 4000 and returns the controller with the
 * laid-out child views. reorder() taps a row's action and confirms the dialog, and page() names
 * the fragment in the container by its tag.
 */
package com.dravaza.q_commerce_android.views.userorder

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravaza.q_commerce_android.AppTest
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserOrderFragmentTest : AppTest() {
    /** The orders page once its list is shown, and its rows. */
    private fun openOrders(): Pair<ActivityController<MainContainerActivity>, List<View>> {
        signIn()
        val screen = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        screen.get().findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_order
        shadowOf(Looper.getMainLooper()).idle()
        val table = screen.get().findViewById<RecyclerView>(R.id.table_new_order)
        waitUntil { table.adapter!!.itemCount > 0 }
        table.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        table.layout(0, 0, 1080, 4000)
        // Only laid-out children are returned, so rows past the 4000-pixel height would be
        // missing.
        return screen to (0 until table.childCount).map { table.getChildAt(it) }
    }

    /** Reorders the last (delivered) order, confirming the question. */
    private fun reorder(row: View) {
        row.findViewById<View>(R.id.img_action).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_confirm).performClick()
    }

    /**
     * Null when the container holds no fragment.
     */
    private fun MainContainerActivity.page() = supportFragmentManager.findFragmentById(R.id.frame_container)?.tag

    @Test
    fun ordersListInTwoGroupsAndReorderFillsTheBasket() {
        // A hidden action adds an empty string, so the pending order's entry ends in a bare space.
        val (screen, rows) = openOrders()
        // Each row by its header, or by the order's shipping state and its action.
        assertEquals(listOf("最新訂單", "配送中 查看進度", "待出貨 ", "過往訂單", "已送達 重新下單"), rows.map { row ->
            row.findViewById<TextView>(R.id.txt_header)?.text?.toString() ?: (row.findViewById<TextView>(R.id.txt_item_status).text.toString()
                .substringAfter("・") + " " + row.findViewById<TextView>(R.id.txt_action).run { if (isShown) text else "" })
        })

        reorder(rows.last())
        // A successful reorder switches the container to the CART page.
        waitUntil { screen.get().page() == "CART" }
        // The delivered order (1 + 6 items) joins the 2 already in the basket.
        assertEquals(9, ApiService(app).infoAPI(null).execute().body()!!.data.cart.count)
    }

    @Test
    fun withTheServerGoneReorderAlertsAndTheListLetsGoOfTheProgress() {
        val (screen, rows) = openOrders()
        // Stopped after the list is shown, so only the reorder call fails and the page stays on
        // ORDER.
        server.stop()
        reorder(rows.last())
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.text_content)?.text == "系統異常，請稍後再試" }
        assertEquals("ORDER", screen.get().page())
        // Back to the app: the list is asked for again.
        screen.pause().stop().start().resume()
        // Each poll moves the looper on a second, so the progress dialog for the new list request
        // can close after that request fails.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.get().progressDialog?.isShowing == false }
    }

    @Test
    fun reorderAnswerAfterTheScreenClosedIsDropped() {
        val (screen, rows) = openOrders()
        // Held before the tap, so the reorder answer is released only after destroy().
        val answer = server.hold("v1/qc-site/Api-reOrder")
        reorder(rows.last())
        screen.pause().stop().destroy()
        answer.countDown()
        // There is no assertion; releasing the answer and waiting for calls must not fail.
        waitForCalls()
    }

    /** The tables' list view (GHWRecyclerView) with section titles, a header and a footer. */
    @Test
    fun sectionedTableShowsHeaderTitlesRowsAndFooter() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Mutable so a section's size can change before reloadData(). The data source reads it on
        // every call.
        val sizes = mutableListOf(2, 1)
        // No item animator, so changed slots are laid out at once with no animating children left
        // in the count.
        val table = GHWRecyclerView(activity).apply { itemAnimator = null }
        // contentDescription records the kind, which the bind methods put before the section and
        // row numbers.
        fun cell(kind: String) = GHWRecyclerView.GHWViewHolder(TextView(activity).apply { contentDescription = kind })
        table.setDataSource(object : GHWRecyclerView.DataSource {
            override fun numberOfSectionsInListView(adapter: GHWRecyclerView.GHWRecyclerAdapter?) = sizes.size
            override fun numberOfRowsInSection(adapter: GHWRecyclerView.GHWRecyclerAdapter?, section: Int) = sizes[section]
            override fun getItemViewHolder(recyclerView: RecyclerView?, indexPath: GHWIndexPath?) = cell("row")
            override fun getSectionViewHolder(recyclerView: RecyclerView?, section: Int) = cell("title")
            override fun getItemView(holder: RecyclerView.ViewHolder, indexPath: GHWIndexPath) {
                (holder.itemView as TextView).text = "${holder.itemView.contentDescription}${indexPath.section}.${indexPath.row}"
            }
            override fun getSectionView(holder: RecyclerView.ViewHolder, section: Int) {
                (holder.itemView as TextView).text = "${holder.itemView.contentDescription}$section"
            }
        })
        fun shown(): List<String> {
            table.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
            table.layout(0, 0, 1080, 4000)
            return (0 until table.childCount).map { (table.getChildAt(it) as TextView).text.toString() }
        }
        // The first layout binds rows before the header and footer are set, so the next check
        // covers adding them to a list already shown.
        shown()
        table.setmHeaderView(TextView(activity).apply { text = "header" })
        table.setmFooterView(TextView(activity).apply { text = "footer" })
        assertEquals(listOf("header", "title0", "row0.0", "row0.1", "title1", "row1.0", "footer"), shown())
        sizes[0] = 3 // the first section grows: the second section's title slot now holds a row
        // reloadData() must rebind every slot. A stale title would appear where row0.2 now
        // belongs.
        table.reloadData()
        assertEquals(listOf("header", "title0", "row0.0", "row0.1", "row0.2", "title1", "row1.0", "footer"), shown())
    }
}
