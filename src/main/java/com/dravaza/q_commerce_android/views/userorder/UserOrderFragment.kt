/*
 * Shows the user's orders as one flat list in a GHWRecyclerView: a first header, the orders still
 * being dispatched, a second header, then the finished orders. onCreateView inflates the layout,
 * gets the UserOrderViewModel and reloads the table whenever its orderData LiveData changes.
 * onStart checks connectivity, installs the table's delegate and data source in prepareUI, then
 * asks the view model to fetch data behind a progress indicator. The data source and the delegate
 * share one row-index mapping, where itemSize = 1 + dispatch count marks the second header, and
 * setItemDisplay fills each order cell and wires its action button to tracking or to a confirmed
 * reorder.
 */
package com.dravaza.q_commerce_android.views.userorder

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.userorder.OrderData
import com.dravaza.q_commerce_android.models.userorder.OrderRow
import com.dravaza.q_commerce_android.networkactivity
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.viewmodels.userorder.UserOrderViewModel
import com.dravaza.q_commerce_android.views.MainContainerActivity

/**
 * The host activity is cast to MainContainerActivity for back navigation, progress, alerts,
 * tracking and the cart. The fragment must be hosted there, or those casts throw
 * ClassCastException.
 */
class UserOrderFragment : Fragment() {

    // General Data
    private lateinit var orderTable : GHWRecyclerView
    /**
     * Set in onCreateView; the table callbacks check it for null before touching orderData.
     */
    var userOrderViewModel: UserOrderViewModel? = null
    private var imageLoader: ImageLoader? = null

    /**
     * Runs once per view lifecycle. The LiveData observer is bound to viewLifecycleOwner, so it
     * stops reloading the table once this view is destroyed, and a recreated view registers a
     * fresh observer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val inflatedView = inflater.inflate(R.layout.layout_user_order, container, false)
        context?.run { imageLoader = Constants.initUntrustImageLoader(this) }
        // Layout detection
        orderTable = inflatedView.findViewById(R.id.table_new_order)

        // Initialize ViewModel
        userOrderViewModel = ViewModelProvider(this).get(UserOrderViewModel::class.java)
        // Every new orderData value redraws the whole table. The emitted object is ignored, and
        // the data source reads orderData.value back when the table asks for rows.
        userOrderViewModel!!.orderData.observe(viewLifecycleOwner, Observer<OrderData> {
            orderTable.reloadData()
        })

        // Assign back navigation clicks
        inflatedView.findViewById<ImageButton>(R.id.btn_back).setOnClickListener() {
            // Go back
            (activity as MainContainerActivity).popBack()
        }
        // The title text acts as a second back button with the same effect as btn_back.
        inflatedView.findViewById<TextView>(R.id.txt_navTitle).setOnClickListener() {
            // Go back
            (activity as MainContainerActivity).popBack()
        }

        return inflatedView
    }

    /**
     * Order matters here: the network check may finish the activity, and the early return then
     * keeps prepareUI and the fetch from running on a finishing host. Because this runs in
     * onStart, the data is fetched again each time the fragment starts.
     */
    override fun onStart() {

        super.onStart()
        checkNetwork()
        if (activity?.isFinishing == true) return
        prepareUI()
        if (userOrderViewModel != null) {
            (activity as MainContainerActivity).progressOn()
            // fetchData reports back through this callback. The progress indicator turned on above
            // is turned off only here, whatever state is reported.
            userOrderViewModel!!.fetchData(object: UserOrderViewModel.UserOrderGetDataCallback {
                override fun finished(state: UserOrderViewModel.CallbackState, message: String?) {
                    // Compares the exact runtime class, so only a MainContainerActivity itself
                    // gets progressOff, and a detached fragment with a null activity skips it. The
                    // state and message are not used here.
                    if (activity != null && activity!!.javaClass == MainContainerActivity::class.java) {
                        (activity as MainContainerActivity).progressOff()
                    }
                }
            })
        }

    }

    /**
     * Network status checking
     */
    private fun checkNetwork() {

        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Treats both "no active network" and "an active network that is not connected" as
        // offline. In either case the network activity is started and the host activity is
        // finished, which onStart then detects through isFinishing.
        if (connectivityManager.activeNetworkInfo == null || connectivityManager.activeNetworkInfo!!.isConnected == false) {
            // Out of network activity
            // Intent to network error activity
            startActivity(Intent(context, networkactivity::class.java))
            activity?.finish()
        }

    }

    /**
     * Each onStart replaces the delegate and data source with fresh objects that read the view
     * model's current data on every call.
     */
    private fun prepareUI() {

        orderTable.setIsRecycler(false)
        orderTable.delegate = object : GHWRecyclerView.Delegate {
            override fun didSelectRowAtIndexPath(tableView: View?, indexPath: GHWIndexPath?) {

                // Taps that arrive before any data exists are ignored.
                if (userOrderViewModel == null || userOrderViewModel!!.orderData.value == null) {
                    return
                }
                // itemSize is the row index of the second header. With 2 dispatching orders, row 0
                // is the first header, rows 1-2 are dispatching orders and row 3 is the second
                // header.
                val itemSize = userOrderViewModel!!.run {
                    1 + (orderData.value!!.dispatchData?.size ?: 0)
                }
                val orderData = userOrderViewModel!!.orderData.value!!
                if (indexPath != null) {
                    // Rows up to itemSize belong to the dispatching part and rows beyond it to
                    // finished orders. Both header rows return before either branch is reached.
                    if (indexPath.row == 0 || indexPath.row == itemSize) {
                        // Header section, nothing to do
                        return
                    } else if (indexPath.row <= itemSize) {
                        // Item in ongoing order
                        if (orderData.dispatchData != null && indexPath.row - 1 >= 0) {
                            // Dispatching order i sits at row i + 1, so row 1 maps to
                            // dispatchData[0].
                            val item = orderData.dispatchData!![indexPath.row - 1]
                            // 前往追蹤訂單頁面 Go to tracking page
                            (activity as MainContainerActivity).go2Tracking(item.sfcc_transaction_no, false, true)
                        }
                    } else {
                        // Item in finished order
                        if (orderData.finishedData != null) {
                            val startIndex = orderData.dispatchData?.size ?: 0
                            // Finished rows come after the first header, D dispatching rows and
                            // the second header, so dataIndex = row - D - 2. With D = 2, row 4
                            // maps to finishedData[0].
                            val dataIndex = indexPath.row - startIndex - 2
                            if (dataIndex >= 0) {
                                // Finished orders open tracking with go2Tracking's default
                                // arguments, unlike dispatching ones.
                                val item = orderData.finishedData!![dataIndex]
                                // 前往追蹤訂單頁面 Go to tracking page
                                (activity as MainContainerActivity).go2Tracking(item.sfcc_transaction_no)
                            }
                        }
                    }
                }

            }

            override fun didLongPressRowAtIndexPath(tableView: View?, indexPath: GHWIndexPath?) {

            }

        }
        orderTable.dataSource = object : GHWRecyclerView.DataSource {
            override fun numberOfRowsInSection(tableView: GHWRecyclerView.GHWRecyclerAdapter?, section: Int): Int {

                // With a view model but no data yet, the table is empty. Only a null view model
                // falls through to the two header rows.
                if (userOrderViewModel != null && userOrderViewModel!!.orderData.value == null) {
                    return 0
                }
                // Count = 2 headers + F finished + D dispatching. For example, D = 2 and F = 3
                // give 7 rows (0 to 6), and the last one, row 6, maps to finished index 6 - 2 - 2
                // = 2.
                var itemSize = 2 // headers
                itemSize += userOrderViewModel?.orderData?.value?.finishedData?.size ?: 0 // finished order
                itemSize += userOrderViewModel?.orderData?.value?.dispatchData?.size ?: 0 // order on the way
                return itemSize
            }

            // No sections are reported, and the section callbacks below do nothing or return null
            // to match.
            override fun numberOfSectionsInListView(tableView: GHWRecyclerView.GHWRecyclerAdapter?): Int {
                return 0
            }

            // Binds a row using the same index mapping as the delegate. The casts to
            // HeaderViewHolder or ItemViewHolder hold only because getItemViewHolder picked the
            // holder from the same row index and the same itemSize.
            override fun getItemView(viewHolder: RecyclerView.ViewHolder?, indexPath: GHWIndexPath?) {

                if (indexPath == null || userOrderViewModel == null || userOrderViewModel!!.orderData.value == null) {
                    return
                }
                val orderData = userOrderViewModel!!.orderData.value!!
                val itemSize = 1 + (orderData.dispatchData?.size ?: 0)

                if (indexPath.row == 0) {
                    // Header 1
                    val headerVcell = viewHolder as HeaderViewHolder
                    headerVcell.headerText.text = "最新訂單"
                } else if (indexPath.row == itemSize) {
                    // Header 2
                    val headerVcell = viewHolder as HeaderViewHolder
                    // The second header sits at row itemSize, right after the last dispatching
                    // order; with no dispatching orders it is row 1.
                    headerVcell.headerText.text = "過往訂單"
                } else if (indexPath.row <= itemSize) {
                    // Orders on the way
                    if (orderData.dispatchData != null && indexPath.row - 1 >= 0) {
                        val itemVcell = viewHolder as ItemViewHolder
                        // Dispatching rows use the default DISPATCH display type.
                        setItemDisplay(itemVcell, orderData.dispatchData!![indexPath.row - 1])
                    }
                } else {
                    // Finished orders
                    if (orderData.finishedData != null) {
                        val startIndex = orderData.dispatchData?.size ?: 0
                        val dataIndex = indexPath.row - startIndex - 2
                        if (dataIndex >= 0) {
                            val itemVcell = viewHolder as ItemViewHolder
                            // Finished rows pass FINISHED, so the action button offers a reorder
                            // instead of tracking.
                            setItemDisplay(itemVcell, orderData.finishedData!![dataIndex], ItemDisplayType.FINISHED)
                        }
                    }
                }
            }

            override fun getSectionView(viewHolder: RecyclerView.ViewHolder?, section: Int) {

            }

            // Inflates both a header cell and an item cell on every call, fills each holder's
            // lateinit fields, and returns only the one that matches the row. The cells are
            // inflated with a null parent, so the explicit MATCH_PARENT by WRAP_CONTENT layout
            // params give them their size.
            override fun getItemViewHolder(tableView: RecyclerView?, indexPath: GHWIndexPath?): RecyclerView.ViewHolder? {

                val params = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                val headerCell = layoutInflater.inflate(R.layout.cell_user_order_header, null)
                headerCell.layoutParams = params
                val headerHolder = HeaderViewHolder(headerCell)
                headerHolder.headerText = headerCell.findViewById(R.id.txt_header)

                val itemCell = layoutInflater.inflate(R.layout.cell_user_order_item, null)
                itemCell.layoutParams = params
                val itemHolder = ItemViewHolder(itemCell)
                itemHolder.storeImg = itemCell.findViewById(R.id.img_store)
                itemHolder.countText = itemCell.findViewById(R.id.txt_count)
                itemHolder.serialNumText = itemCell.findViewById(R.id.txt_serial_number)
                itemHolder.infoText = itemCell.findViewById(R.id.txt_item_info)
                itemHolder.statusText = itemCell.findViewById(R.id.txt_item_status)
                itemHolder.actionImg = itemCell.findViewById(R.id.img_action)
                itemHolder.actionTxt = itemCell.findViewById(R.id.txt_action)

                // Here to decide specific holder view
                if (indexPath != null && userOrderViewModel != null) {
                    // Row 0 and row itemSize get the header holder and every other row gets the
                    // item holder. Without an indexPath or a view model, null is returned.
                    val itemSize = userOrderViewModel!!.run {
                        val orderData = userOrderViewModel!!.orderData.value!!
                        1 + (orderData.dispatchData?.size ?: 0)
                    }
                    if (indexPath.row == 0 || indexPath.row == itemSize) {
                        return headerHolder
                    } else {
                        return itemHolder
                    }
                }
                return null
            }

            override fun getSectionViewHolder(tableView: RecyclerView?, section: Int): RecyclerView.ViewHolder? {
                return null
            }
        }

    }

    /**
     * Selects how setItemDisplay sets up the action button: DISPATCH (the default) for orders on
     * the way, FINISHED for completed ones.
     */
    enum class ItemDisplayType {
        DISPATCH, FINISHED
    }

    /**
     * Utility for set item view according to info in given item data
     * @param itemHolder: Item cell view holder
     * @param item: Order data for current cell
     * @param type: Whether the order is on the way or finished
     */
    private fun setItemDisplay(itemHolder: ItemViewHolder, item: OrderRow, type: ItemDisplayType = ItemDisplayType.DISPATCH) {

        // Set store image

        itemHolder.storeImg.run {
            val imageUrl = item.store_img_url
            // Coil.imageLoader returns Coil's shared loader for this context. The request targets
            // the store ImageView itself, so the image arrives in it asynchronously.
            Coil.imageLoader(this.context).enqueue(
                ImageRequest.Builder(this.context)
                    .data(imageUrl)
                    .target(this)
                    .build()
            )
        }



        // Set item count text label
        itemHolder.countText.text = "${item.order_item_qty}"
        // Set serial number label
        itemHolder.serialNumText.text = "${item.code}${item.store_name}"
        // Set item info
        itemHolder.infoText.text = "品項" + item.order_item_qty + "・$" + item.amount

        // Set track status
        itemHolder.statusText.text = "${item.order_date}・${item.ship_status}"

        // Each branch sets visibility, background, label and click listener, so a holder bound
        // earlier for another order still shows the right button state.
        if (type == ItemDisplayType.DISPATCH) {
            // An order counts as unpaid only when its status id is TEN and its payment status is
            // WAIT; any other combination shows the tracking button.
            if (item.order_status_id == UserOrderViewModel.OrderType.TEN.id &&
                item.payment_status_id == UserOrderViewModel.PaymentStatus.WAIT.id)  {
                // Un-paid order, hide track status button
                itemHolder.actionImg.visibility = View.GONE
                itemHolder.actionTxt.visibility = View.GONE
            } else {
                itemHolder.actionImg.visibility = View.VISIBLE
                itemHolder.actionTxt.visibility = View.VISIBLE
                context?.run {
                    itemHolder.actionImg.background = ContextCompat.getDrawable(this, R.mipmap.check_status_rectangle)
                }

                itemHolder.actionTxt.text = "查看進度"
                // The listener captures this item and opens tracking for its sfcc_transaction_no,
                // with the same arguments as tapping a dispatching row.
                itemHolder.actionImg.setOnClickListener() {
                    // Go to tracking
                    (activity as MainContainerActivity).go2Tracking(item.sfcc_transaction_no, false, true)
                }
            }
        } else if (type == ItemDisplayType.FINISHED) {
            itemHolder.actionImg.visibility = View.VISIBLE
            itemHolder.actionTxt.visibility = View.VISIBLE
            context?.run {
                itemHolder.actionImg.background = ContextCompat.getDrawable(this, R.mipmap.reorder_rectangle)
            }

            itemHolder.actionTxt.text = "重新下單"
            // Reordering asks for confirmation first. The lambda passed to customAlertOn carries
            // the reorder request, and it does nothing when the view model is null.
            itemHolder.actionImg.setOnClickListener() {
                // Reorder
                (activity as MainContainerActivity).customAlertOn("是否要重新下單？", true, {
                    if (userOrderViewModel != null) {
                        (activity as MainContainerActivity).progressOn()
                        // Whatever state the reorder reports, the progress indicator is hidden; a
                        // finished reorder opens the cart, a failed one tells why. An answer after
                        // the fragment is detached is dropped.
                        userOrderViewModel!!.reorder(item.sfcc_transaction_no, object: UserOrderViewModel.UserOrderGetDataCallback {
                            override fun finished(state: UserOrderViewModel.CallbackState, message: String?) {
                                activity ?: return
                                (activity as MainContainerActivity).progressOff()
                                if (state == UserOrderViewModel.CallbackState.FAILED) {
                                    (activity as MainContainerActivity).customAlertOn(message ?: "", false, null, null)
                                } else {
                                    (activity as MainContainerActivity).go2Cart(null)
                                }
                            }
                        })
                    }
                }, null)
            }
        }

    }

    /**
     * Cell view holder class for orders
     */
    class ItemViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {

        /**
         * Filled by getItemViewHolder right after inflation. setItemDisplay writes to all seven,
         * so reading one before it is assigned would throw UninitializedPropertyAccessException.
         */
        lateinit var storeImg : ImageView
        lateinit var countText : TextView
        lateinit var serialNumText : TextView
        lateinit var infoText : TextView
        lateinit var statusText : TextView
        lateinit var actionImg : ImageButton
        lateinit var actionTxt : TextView

    }

    /**
     * Cell view holder class for section headers
     */
    class HeaderViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {

        /**
         * Set in getItemViewHolder from txt_header; getItemView writes one of the two header texts
         * into it.
         */
        lateinit var headerText : TextView

    }

}
