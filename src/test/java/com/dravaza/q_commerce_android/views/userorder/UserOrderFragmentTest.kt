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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserOrderFragmentTest : AppTest() {
    @Test
    fun ordersListInTwoGroupsAndReorderFillsTheBasket() {
        signIn()
        val page = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        page.findViewById<BottomNavigationView>(R.id.tabs).selectedItemId = R.id.tab_order
        shadowOf(Looper.getMainLooper()).idle()
        val table = page.findViewById<RecyclerView>(R.id.table_new_order)
        waitUntil { table.adapter!!.itemCount > 0 }
        table.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        table.layout(0, 0, 1080, 4000)
        val rows = (0 until table.childCount).map { table.getChildAt(it) }
        // Each row by its header, or by the order's shipping state and its action.
        assertEquals(listOf("最新訂單", "配送中 查看進度", "待出貨 ", "過往訂單", "已送達 重新下單"), rows.map { row ->
            row.findViewById<TextView>(R.id.txt_header)?.text?.toString() ?: (row.findViewById<TextView>(R.id.txt_item_status).text.toString()
                .substringAfter("・") + " " + row.findViewById<TextView>(R.id.txt_action).run { if (isShown) text else "" })
        })

        rows.last().findViewById<View>(R.id.img_action).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_confirm).performClick()
        waitUntil { page.supportFragmentManager.findFragmentById(R.id.frame_container)?.tag == "CART" }
        // The delivered order (1 + 6 items) joins the 2 already in the basket.
        assertEquals(9, ApiService(app).infoAPI(null).execute().body()!!.data.cart.count)
    }

    /** The tables' list view (GHWRecyclerView) with section titles, a header and a footer. */
    @Test
    fun sectionedTableShowsHeaderTitlesRowsAndFooter() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sizes = mutableListOf(2, 1)
        val table = GHWRecyclerView(activity).apply { itemAnimator = null }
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
        shown()
        table.setmHeaderView(TextView(activity).apply { text = "header" })
        table.setmFooterView(TextView(activity).apply { text = "footer" })
        assertEquals(listOf("header", "title0", "row0.0", "row0.1", "title1", "row1.0", "footer"), shown())
        sizes[0] = 3 // the first section grows: the second section's title slot now holds a row
        table.reloadData()
        assertEquals(listOf("header", "title0", "row0.0", "row0.1", "row0.2", "title1", "row1.0", "footer"), shown())
    }
}
