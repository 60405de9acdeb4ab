/*
 * Drives the store home screen. A GHWRecyclerView shows seven fixed rows (orders, header, banners,
 * categories, promotions, discounts, coupons), followed by one row per popular category with its
 * products. IndexViewModel holds the data. Its LiveData observers, registered in onCreateView,
 * reload single rows or the whole table, and fetchInfoData turns the view model's numbered
 * callback states into progress, alerts, deep links and jumps to StoreActivity. onStart installs
 * the data source, starts the fetch and location updates and registers the broadcast receiver, so
 * the table is wired before rows bind. Order views share one Timer that redraws them every minute,
 * and most handlers cast the host to MainContainerActivity, so it must be one.
 */
package com.dravaza.q_commerce_android.views.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAlign
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.MaintainActivity
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.index.ShippingInfoRowData
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.networkactivity
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWIndexPath
import com.dravaza.q_commerce_android.utils.ghwrecyclerview.GHWRecyclerView
import com.dravaza.q_commerce_android.utils.location.GHWLocationHandle
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.index.IndexViewModel
import com.dravaza.q_commerce_android.viewmodels.maintain.MaintainViewModel
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.store.StoreActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.views.components.product.ProductItemView
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Besides hosting the screen, the fragment is the touch and gesture listener for the recipe button
 * only. onTouch hands every event to gestureDetector first, so one stream of events both drags the
 * button and lets a plain tap reach onSingleTapUp.
 */
class IndexFragment : Fragment(),
    View.OnTouchListener,
    GestureDetector.OnGestureListener {
    private val qCommerceApi: ApiService by lazy { ApiService(context) }
    /**
     * Created on first use and added in onCreateView against viewLifecycleOwner, so the dispatcher
     * drops it when the view is destroyed and a new view adds the same instance again.
     */
    private val mBackPressedCallback: OnBackPressedCallback by lazy { IndexBackPressedCallback(this) }

    private var deliveryLinear: LinearLayout? = null
    var startLocation = PointF()
    private lateinit var storeConstraint: ConstraintLayout
    lateinit var selectStoreButton: ConstraintLayout
    lateinit var searchConstraintLayout: ConstraintLayout
    lateinit var addressText: TextView
    lateinit var storeText: TextView
    lateinit var deliveryTypeButton: ImageButton
    lateinit var recipeButton: ImageButton
    private lateinit var indexTable: GHWRecyclerView
    /**
     * Built in onCreateView with this fragment as its listener and fed only from onTouch, so its
     * callbacks react to the recipe button alone.
     */
    lateinit var gestureDetector: GestureDetectorCompat
    private var indexViewModel: IndexViewModel? = null
    private var maintainViewModel: MaintainViewModel? = null
    private var contextNullSafe: Context? = null
    /**
     * True while row 0 lists every order instead of the summary. It survives rebinding of row 0,
     * so deliveryOrderDisplayOnCellV2 re-expands after rebuilding, and onCreateView sets it back
     * to false for each new view.
     */
    private var currentExpandStatus = false
    /**
     * Stays null when onCreateView runs without a context. Every image request in the rows is
     * wrapped in imageLoader?.let and is then skipped, leaving the image views as inflated.
     */
    private var imageLoader: ImageLoader? = null
    /**
     * Guards fetchInfoData against overlapping requests. It is set before the view model call and
     * cleared only when the view model reports INDEX_CALLBACK_APICALLBACK. Until then every
     * further fetchInfoData call returns at once, including the ones from refreshIndex and
     * refreshInfo.
     */
    private var isFetching = false
    /**
     * Made with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. The timer tasks use it to leave the Timer's background thread
     * before touching any view.
     */
    val handler = Handler()
    /**
     * One Timer shared by all order countdown tasks. setTimer and setTimerV2 create it when it is
     * null. deliveryOrderDisplayOnCellV2 and onDestroyView cancel it and set it to null, because a
     * cancelled java.util.Timer throws on any later schedule call.
     */
    private var orderTimer: Timer? = null
    /**
     * Inflates the layout, finds the views, and registers observers and click handlers. Some
     * observers use storeText and addressText, which are only assigned further down. This works
     * because LiveData delivers only once viewLifecycleOwner is started, which happens after this
     * method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_index, container, false)
        gestureDetector = GestureDetectorCompat((activity as MainContainerActivity), this)
        InsiderHandlers.onVisitIndex()
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, mBackPressedCallback)
        context?.let { context ->
            imageLoader = Constants.initUntrustImageLoader(context)
        }
        indexTable = view.findViewById(R.id.table_index)
        indexTable.isNestedScrollingEnabled = true
        searchConstraintLayout = view.findViewById(R.id.constraintLayout2)
        // Opens search with no preset category or keyword, then reports c4tw_search with the
        // screen name and the value of getHashAccount for the current activity.
        searchConstraintLayout.setOnClickListener {
            (activity as MainContainerActivity).go2Search(null)
            val firebaseBundleLocal = Bundle()
            firebaseBundleLocal.putString("screen_view", "首頁")
            Constants.FirebaseAnalytics(
                "c4tw_search",
                firebaseBundleLocal,
                UserInfoManager.getInstance().getHashAccount(activity as MainContainerActivity)
            )
        }
        recipeButton = view.findViewById(R.id.btn_recipe)
        recipeButton.setOnTouchListener(this)
        storeConstraint = view.findViewById(R.id.constraint_store)
        // Both view models are scoped to this fragment through ViewModelProvider(this). They
        // survive configuration changes with it but are not shared with the host activity or other
        // fragments.
        indexViewModel = ViewModelProvider(this)[IndexViewModel::class.java]
        maintainViewModel = ViewModelProvider(this)[MaintainViewModel::class.java]
        indexViewModel?.let { vm ->
            vm.bannerArrLiveData.observe(viewLifecycleOwner) {
                // The positions passed to reloadDataByPosition are the fixed rows: 0 orders, 2
                // banners, 3 categories, 4 promotions, 5 discounts, 6 coupons.
                indexTable.reloadDataByPosition(2)
            }
            vm.categoryArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadDataByPosition(3)
            }
            vm.promotionArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadDataByPosition(4)
            }
            vm.discountArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadDataByPosition(5)
            }
            // The popular category list decides the row count (entries plus seven), so a change
            // reloads the whole table rather than a single position.
            vm.categoryListArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadData()
            }
            // Each new distance check result re-evaluates the hint balloon; showTooltip alone
            // decides whether anything appears.
            vm.chkDistanceModelData.observe(viewLifecycleOwner) {
                showTooltip()
            }
            vm.cartCountLiveData.observe(viewLifecycleOwner) {
                (activity as MainContainerActivity).updateBottomBadge(it)
            }
            // The map may carry either key or both. A missing key leaves that label as it was
            // rather than clearing it.
            vm.currentStoreAndAddress.observe(viewLifecycleOwner) {
                if (it.containsKey("storeName")) {
                    storeText.text = it["storeName"]
                }
                if (it.containsKey("address")) {
                    addressText.text = it["address"]
                }
            }
            // Only an invalid store result acts here; a valid one is ignored. If the invalid
            // result still names a store id, the saved dispatch data is rewritten with that id and
            // name, and the index and home data are fetched again. Every invalid result also shows
            // its error message in an alert.
            vm.storeInfo.observe(viewLifecycleOwner) {
                vm.storeInfo.let { storeInfo ->
                    storeInfo.value?.let { info ->
                        if (!info.isValid) {
                            if (info.storeId.count() > 0) {
                                val dispatchData = context?.let {
                                    UserInfoManager.getInstance().getDispatchData(it, false)
                                }
                                dispatchData?.let { data ->
                                    val dispatchDataMap =
                                        Gson().fromJson<Map<String, Any>>(data, Map::class.java).toMutableMap()
                                    dispatchDataMap["storeId"] = info.storeId
                                    dispatchDataMap["storeName"] = info.storeName
                                    context?.let {
                                        UserInfoManager.getInstance()
                                            .saveDispatchData(it, Gson().toJson(dispatchDataMap))
                                    }
                                }
                                vm.refreshIndex()
                                vm.getHome()
                            }
                            (context as MainContainerActivity).customAlertOn(info.errorMsg, false, null, null)
                        }
                    }
                }
            }
            // Reloading row 0 runs deliveryOrderDisplayOnCellV2 again. That clears the old order
            // views and cancels their timer before new ones are scheduled.
            vm.orderArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadDataByPosition(0)
            }
            vm.ticketArrLiveData.observe(viewLifecycleOwner) {
                indexTable.reloadDataByPosition(6)
            }
        }
        // A maintenance notice cached in preferences under MAINENANCE_KEY is checked on every view
        // creation. An absent or empty value skips the whole check.
        val shp = activity?.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE)
        val storedStatusString = shp?.getString("MAINENANCE_KEY", "")

        // Both period bounds must match this minute-precision pattern. A bound that fails to parse
        // throws into the catch below, so no maintenance screen is started.
        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val currentTime = Date()

        storedStatusString?.takeIf { it.isNotEmpty() }?.let {
            val modelFromPref = Gson().fromJson<MaintainModel>(storedStatusString, MaintainModel::class.java)

            try {
                val startTime = formatter.parse(modelFromPref.data.underConstructionPeriodStart)
                val endTime = formatter.parse(modelFromPref.data.underConstructionPeriodEnd)

                // The window is open at both ends: the maintenance screen starts only strictly
                // after the start and strictly before the end. A current time equal to either
                // bound does not count, and this fragment keeps running underneath.
                if (currentTime.after(startTime) && currentTime.before(endTime)) {
                    val intent = Intent(context, MaintainActivity::class.java).apply {
                        putExtra("message", modelFromPref.data.underConstructionDescription)
                    }
                    startActivity(intent)
                }
            } catch (e: Throwable) {
                Log.e("MemberFragment", "Date parsing error: ${e.message}")
            }
        }
        deliveryTypeButton = view.findViewById(R.id.btn_delivery)
        indexViewModel?.let { vm ->
            vm.deliveryTypeLiveData.observe(viewLifecycleOwner) {
                // Type "1" selects the delivery button and shows the address label. Any other
                // value, null included, deselects it and removes the label from the layout.
                deliveryTypeButton.isSelected = it == "1"
                addressText.visibility = if (it == "1") View.VISIBLE else View.GONE
            }
        }
        // onChangeDeliveryType reports errors through ErrorAlertCallback. The shipping_method sent
        // afterwards reads deliveryTypeLiveData right after that call. It therefore names the new
        // type only if the view model has already updated the value; "1" reports delivery and
        // anything else pickup.
        deliveryTypeButton.setOnClickListener {
            indexViewModel?.let { vm ->
                vm.onChangeDeliveryType(ErrorAlertCallback(this))
                val shippingMethod = if (vm.deliveryTypeLiveData.value == "1") "delivery" else "pickup"
                val firebaseBundleLocal = Bundle()
                firebaseBundleLocal.putString("shipping_method", shippingMethod)
                firebaseBundleLocal.putString("screen_view", "首頁")
                Constants.FirebaseAnalytics(
                    "home_shipping_method",
                    firebaseBundleLocal,
                    UserInfoManager.getInstance().getHashAccount(activity as MainContainerActivity)
                )
            }
        }
        addressText = view.findViewById(R.id.txt_address)
        addressText.setOnClickListener {
            // The receiver is registered before StoreActivity opens, so a broadcast under
            // INDEX_BROADCAST_KEY reaches this fragment while the picker is in front.
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
            activity?.let { instance ->
                ContextCompat.registerReceiver(
                    instance, mBroadcastReceiver, IntentFilter(
                        INDEX_BROADCAST_KEY
                    ),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            // The address label opens the picker with isShowDetail "false". The store id reported
            // next is the one saved before any new choice is made.
            go2Store()
            val firebaseBundleLocal = Bundle()
            firebaseBundleLocal.putString("store", UserInfoManager.getInstance().getStoreId(activity as MainContainerActivity))
            firebaseBundleLocal.putString("screen_view", "首頁")
            Constants.FirebaseAnalytics(
                "home_store",
                firebaseBundleLocal,
                UserInfoManager.getInstance().getHashAccount(activity as MainContainerActivity)
            )
        }
        storeText = view.findViewById(R.id.txt_store)
        // Same flow as the address label, except that go2Store(true) passes isShowDetail as
        // "true".
        storeText.setOnClickListener {
            activity?.let { instance ->
                ContextCompat.registerReceiver(
                    instance, mBroadcastReceiver, IntentFilter(
                        INDEX_BROADCAST_KEY
                    ),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
            go2Store(true)
            val firebaseBundleLocal = Bundle()
            firebaseBundleLocal.putString("store", UserInfoManager.getInstance().getStoreId(activity as MainContainerActivity))
            firebaseBundleLocal.putString("screen_view", "首頁")
            Constants.FirebaseAnalytics(
                "home_store",
                firebaseBundleLocal,
                UserInfoManager.getInstance().getHashAccount(activity as MainContainerActivity)
            )
        }
        // Both labels start empty, so an earlier store or address is not shown before
        // currentStoreAndAddress delivers.
        addressText.text = ""
        storeText.text = ""
        currentExpandStatus = false
        UserInfoManager.getInstance().saveFirstUse(activity as AppCompatActivity, "1")
        return view
    }

    /**
     * Runs on every return to the foreground, so each step repeats: rate defaults, network check,
     * table wiring, a data fetch (skipped if one is still running), the maintenance fetch,
     * location updates and receiver registration. prepareUI runs before fetchInfoData, so the
     * reloads triggered by new data find a data source in place.
     */
    override fun onStart() {
        super.onStart()
        UserInfoManager.getInstance().defaultRateData(activity as MainContainerActivity)
        // When offline, this starts the network screen and finishes the host activity. The rest of
        // onStart still runs in this same call.
        checkNetwork()
        prepareUI()
        (activity as MainContainerActivity).hideBottomBar(false)
        fetchInfoData()
        maintainViewModel?.fetchData()

        // A location fix, which may be null, goes to updateLocation with IndexUpdateDoneCallback.
        // A denial sends null with the third argument true and IndexUpdateDeniedCallback. The
        // granted path and the denied path then both ask the host for notification permission.
        GHWLocationHandle.getInstance(activity as AppCompatActivity)!!
            .startGetLocation(object : GHWLocationHandle.LocationUpdateCallback {
                override fun updated(location: Location?) {
                    indexViewModel?.updateLocation(location, IndexUpdateDoneCallback())
                }

                override fun permissionGranted() {
                    activity?.let {
                        (it as MainContainerActivity).askNotifyPermissionOnSDK33()
                    }
                }

                override fun denied() {
                    Log.e("SHAWN", "denied")
                    indexViewModel?.updateLocation(null, IndexUpdateDeniedCallback(), true)
                    activity?.let {
                        (it as MainContainerActivity).askNotifyPermissionOnSDK33()
                    }
                }
            })
        activity?.let { instance ->
            ContextCompat.registerReceiver(
                instance, mBroadcastReceiver, IntentFilter(
                    INDEX_BROADCAST_KEY
                ),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Drags the recipe button with the finger and snaps it to a side on release. Returning true
     * consumes every event, so the button never gets a click of its own. A tap is recognised by
     * gestureDetector and handled in onSingleTapUp.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Defer to our GestureDetector
        gestureDetector.onTouchEvent(event)
        val viewWidth = v.width
        val viewHeight = v.height
        val parentWidth = (v.parent as View).width
        val parentHeight = (v.parent as View).height
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Remember the initial position.
                startLocation[event.x] = event.y
            }

            MotionEvent.ACTION_UP -> {
                // Snap to the left or right side.
                val start: Float
                // Centres are compared in whole pixels, since both widths are halved with Int
                // division. Example: in a parent 1080 wide, a 150-wide button at x = 500 has
                // centre 575, which is not below 540, so it snaps to 1080 - 150 - 25 = 905. At x =
                // 300 the centre is 375, so it snaps to 25.
                start = if (v.x + viewWidth / 2 < parentWidth / 2) {
                    25f
                } else {
                    parentWidth - viewWidth - 25f
                }
                // The 500 ms bounce runs on a hardware layer (withLayer), and only the x position
                // animates; y stays where the drag left it.
                v.animate().x(start).setDuration(500).withLayer()
                    .setInterpolator(BounceInterpolator()).start()
            }

            MotionEvent.ACTION_MOVE -> {
                // event.x and event.y are relative to the button itself, so the finger's offset
                // from the button's centre is added to move the centre under the finger. Example:
                // a 150 by 150 button touched at (100, 40) moves 25 px right and 35 px up. In a
                // parent 1080 wide, x is then kept within 0 to 930.
                val movePosition = PointF(event.x, event.y)
                v.x = v.x + (movePosition.x - viewWidth / 2)
                v.y = v.y + (movePosition.y - viewHeight / 2)

                // Constraint the view to the parent bounds.
                v.x = max(0f, min(parentWidth - viewWidth.toFloat(), v.x))
                v.y = max(0f, min(parentHeight - viewHeight.toFloat(), v.y))
                startLocation = movePosition
            }

            else -> {}
        }
        return true
    }

    /**
     * Returning true marks the press as handled. onFling and onScroll below take no action but
     * also report their events as consumed.
     */
    override fun onDown(event: MotionEvent): Boolean {
        return true
    }

    override fun onFling(
        event1: MotionEvent?,
        event2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }

    override fun onLongPress(event: MotionEvent) {}
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Row 0 starts a new timer when the view is created and bound again.
        orderTimer?.cancel()
        orderTimer = null
    }

    override fun onScroll(
        event1: MotionEvent?,
        event2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    override fun onShowPress(event: MotionEvent) {}
    /**
     * The detector calls this for a tap on the recipe button. A press that moves past the system
     * touch slop becomes a scroll instead and does not open recipes. The tap reports recipe_click,
     * then opens the recipe screen with no preset.
     */
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        val firebaseBundleLocal = Bundle()
        firebaseBundleLocal.putString("screen_view", "首頁")
        Constants.FirebaseAnalytics(
            "recipe_click",
            firebaseBundleLocal,
            UserInfoManager.getInstance().getHashAccount(activity as MainContainerActivity)
        )
        (activity as MainContainerActivity).go2Recipe(null)
        return true
    }

    /**
     * Runs one view model fetch and maps its callback states to UI actions. onlyInfo and
     * passLocationData go straight to IndexViewModel.fetchData; the defaults ask for a full fetch
     * with location data. A second call before INDEX_CALLBACK_APICALLBACK arrives is ignored, not
     * queued.
     */
    private fun fetchInfoData(onlyInfo: Boolean = false, passLocationData: Boolean = true) {
        if (isFetching) {
            return
        }
        isFetching = true
        indexViewModel?.fetchData(object : IndexViewModel.IndexGetDataCallback {
            override fun finished(state: Int, message: String?, data: Any?) {
                // Callbacks that arrive after the fragment is detached are dropped, because every
                // branch needs the host activity.
                if (activity == null) return
                when (state) {
                    // The view model asks for a store choice. As in the label clicks, the receiver
                    // is registered first, then StoreActivity opens without detail.
                    IndexViewModel.INDEX_CALLBACK_GOSTORE -> {
                        activity?.let { instance ->
                            ContextCompat.registerReceiver(
                                instance, mBroadcastReceiver, IntentFilter(INDEX_BROADCAST_KEY),
                                ContextCompat.RECEIVER_NOT_EXPORTED
                            )
                        }
                        go2Store()
                    }

                    IndexViewModel.INDEX_CALLBACK_UPDATEPAGE -> {}
                    IndexViewModel.INDEX_CALLBACK_PROGRESSON -> {
                        // The class check is an exact match, so the progress indicator is switched
                        // on only when the host is MainContainerActivity itself. The same check
                        // guards the deep link, progress off and alert branches below.
                        if (activity?.javaClass == MainContainerActivity::class.java) {
                            Log.d("ALVIN", "progress on")
                            (activity as MainContainerActivity).progressOn()
                        }
                    }

                    IndexViewModel.INDEX_CALLBACK_CHECKDEEPLINK -> {
                        if (activity?.javaClass == MainContainerActivity::class.java) {
                            // In this state message carries the deep link text, which is parsed as
                            // a Uri and handed to the activity. A null message does nothing.
                            message?.let {
                                val uri = Uri.parse(it)
                                (activity as MainContainerActivity).handleDeeplink(uri)
                            }
                        }
                    }

                    IndexViewModel.INDEX_CALLBACK_PROGRESSOFF -> {
                        if (activity?.javaClass == MainContainerActivity::class.java) {
                            Log.d("ALVIN", "progress off")
                            (activity as MainContainerActivity).progressOffImmediate()
                        }
                    }

                    IndexViewModel.INDEX_CALLBACK_EXCLUDEZIP -> {
                        if (activity?.javaClass == MainContainerActivity::class.java) {
                            (activity as MainContainerActivity).customAlertOn(message ?: "", false,
                                {
                                    refreshInfo()
                                }, null)
                        }
                    }

                    // Three outcomes. Data without a message is saved as the new dispatch data
                    // JSON and the index is fetched again. Neither data nor message fetches again
                    // without saving. Any message shows an alert whose action registers the
                    // receiver and opens StoreActivity. Both refetch paths call refreshIndex with
                    // refresh true, so the next fetch passes passLocationData = false.
                    IndexViewModel.INDEX_CALLBACK_MAPPINGADDRESS -> {

                        if (data != null && message == null) {
                            activity?.let{
                                val json = Gson().toJson(data)
                                UserInfoManager.getInstance().saveDispatchData(it, json)
                            }
                            refreshIndex()
                        } else if (data == null && message == null) {
                            refreshIndex(true)
                        } else {
                            if (activity?.javaClass == MainContainerActivity::class.java) {
                                (activity as MainContainerActivity).customAlertOn(message ?: "", false,
                                    {
                                        activity?.let{ instance ->
                                            ContextCompat.registerReceiver(instance, mBroadcastReceiver, IntentFilter(
                                                INDEX_BROADCAST_KEY), ContextCompat.RECEIVER_NOT_EXPORTED)

                                        }
                                        go2Store()
                                    }, null)
                            }
                        }
                    }

                    // This is the only place isFetching is cleared. Until the view model sends
                    // this state, fetchInfoData ignores new requests from any caller.
                    IndexViewModel.INDEX_CALLBACK_APICALLBACK -> {
                        isFetching = false
                    }

                    else -> {
                        // Any other state shows its message in an alert with no actions, or an
                        // empty text when message is null.
                        if (activity?.javaClass == MainContainerActivity::class.java) {
                            (activity as MainContainerActivity).customAlertOn(message ?: "", false, null, null)
                        }
                    }
                }
            }
        }, onlyInfo, passLocationData)
    }

    /**
     * Resets the view model's index state, then fetches with passLocationData set to the opposite
     * of refresh. Example: refreshIndex() and refreshIndex(true) fetch with passLocationData =
     * false, while refreshIndex(false) fetches with true. Nothing happens before the view model
     * exists.
     */
    fun refreshIndex(refresh: Boolean = true) {
        indexViewModel?.let {
            it.refreshIndex()
            fetchInfoData(passLocationData = !refresh)
        }
    }

    /**
     * Fetches with onlyInfo = true and the default passLocationData = true. The excluded-zip alert
     * calls it when the user confirms.
     */
    internal fun refreshInfo() {
        fetchInfoData(onlyInfo = true)
    }

    /**
     * Schedules a TimerUpdate for one order view on the shared orderTimer. TimerUpdate takes its
     * arguments in a different order from this method's parameters: picking comes before
     * shippingModel, and shipStatusId before shipStatus. Keep the call matched to the constructor
     * when editing either side.
     */
    fun setTimer(
        view: View,
        estimated_delivery_time: Int,
        shippingModel: String,
        picking: String,
        shipStatus: String,
        shipStatusId: String
    ) {
        val doAsyncTask = TimerUpdate(
            estimated_delivery_time,
            picking,
            shippingModel,
            view,
            this,
            shipStatusId,
            shipStatus
        )
        // The task fires immediately, because of Date(), and then every 60 s on the Timer's own
        // thread. handler.post moves the update to the Handler's thread. Every order view's task
        // runs on the one orderTimer, which a rebind of row 0 and onDestroyView cancel.
        val timer = orderTimer ?: Timer()
        orderTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(doAsyncTask)
            }
        }, Date(), 60000L)
    }

    /**
     * Prefixes shipStatus with a fixed phrase holding minute, but only when the picking status is
     * "8" and the ship status id is "22". Any other pair, null included, returns shipStatus
     * unchanged. Example: ("8", "22", s, 15) yields the phrase with 15 followed by s, while ("8",
     * "21", s, 15) yields s.
     */
    internal fun orderStatusDisplay(
        pickingStatus: String?,
        shipStatusId: String?,
        shipStatus: String,
        minute: Long
    ): String {
        var displayStatus: String = shipStatus
        if (pickingStatus == "8" && shipStatusId == "22") {
            displayStatus = "預計最快" + minute + "分送達，" + shipStatus
        }
        return displayStatus
    }

    /**
     * With Timer v2.
     */
    fun setTimerV2(
        view: View,
        order: ShippingInfoRowData
    ) {
        // Each tick redraws the view through displayOrderDeliveryInfo with the order captured at
        // scheduling. The shown time therefore switches to "--" within a minute of the estimate
        // passing. Every call adds one more task to the shared timer, one per order view on
        // screen.
        val doAsyncTask = Runnable { displayOrderDeliveryInfo(order, view) }
        val timer = orderTimer ?: Timer()
        orderTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post(doAsyncTask)
            }
        }, Date(), 60000L)
    }

    /**
     * Toggles row 0 between the summary and the full list. With no list or an empty one nothing
     * happens. With exactly one order, a tap opens its tracking, and currentExpandStatus is not
     * changed. Expanding keeps the summary view already in orderLinear and appends one view per
     * order beneath it. Collapsing rebuilds the summary through deliveryOrderDisplayOnCellV2.
     */
    private fun switchOrderExpandStatusOnCellV2(
        expand: Boolean,
        holder: OrderViewHolder
    ) {

        indexViewModel?.orderArrLiveData?.value?.let {
            if (it.size <= 1) {
                if (it.size == 1) {
                    (activity as MainContainerActivity).go2Tracking(it[0].sfcc_transaction_no, true, true)
                }
                return
            }
            currentExpandStatus = expand
            if (expand) {
                // The container turns transparent and is faded back to full opacity over 500 ms as
                // the order views are appended. The fade is started again for each order added.
                holder.orderLinear.alpha = 0.0f
                for (item in it) {
                    val view =
                        layoutInflater.inflate(R.layout.comp_index_delivery_v2, null)
                    displayOrderDeliveryInfo(item, view)
                    // An estimate of 0.0 means no countdown. No task is scheduled, and the view
                    // shows the delivery datetime from its single draw above.
                    if (item.estimated_delivery_time != 0.0) {
                        setTimerV2(view, item)
                    }

                    holder.orderLinear.addView(view)
                    // Each expanded order view opens tracking for its own transaction number. The
                    // order container's click handler from getItemView still toggles the list.
                    view.setOnClickListener {
                        (activity as MainContainerActivity).go2Tracking(item.sfcc_transaction_no, true, true)
                    }
                    holder.orderLinear.animate().duration = 500
                    holder.orderLinear.animate().alpha(1.0f)
                    holder.orderLinear.animate().start()
                }
            } else {
                deliveryOrderDisplayOnCellV2(holder)
            }
        }
    }

    /**
     * Rebuilds row 0 from orderArrLiveData. An empty list leaves the row with no children and
     * transparent, and returns before the re-expand step. One order shows its full delivery info.
     * Two or more show a summary with the order count and the car image instead of time and
     * status; for example, three orders show "3".
     */
    private fun deliveryOrderDisplayOnCellV2(holder: OrderViewHolder) {
        // The container is cleared first so that binding row 0 again does not stack views, and
        // the timer of the views removed is stopped.
        holder.orderLinear.removeAllViews()
        orderTimer?.cancel()
        orderTimer = null
        holder.orderLinear.alpha = 0.0f
        // One summary view is inflated every time, even when the list turns out empty, and it is
        // added only after the order count has been checked.
        val view = layoutInflater.inflate(R.layout.comp_index_delivery_v2, null)
        indexViewModel?.orderArrLiveData?.value?.let {
            if (it.isEmpty()) {
                return
            }
            if (it.size == 1) {
                displayOrderDeliveryInfo(it[0], view)
                if (it[0].estimated_delivery_time != 0.0) {
                    setTimerV2(view, it[0])
                }
                Log.e("SHAWN", "time = " + it[0].estimated_delivery_time)
            } else {
                val multipleOrderLinear = view.findViewById<LinearLayout>(R.id.linear_multiple_order)
                multipleOrderLinear.visibility = View.VISIBLE

                val deliveryTimeInfoTextView = view.findViewById<TextView>(R.id.txt_delivery_time_info)
                deliveryTimeInfoTextView.visibility = View.GONE

                val orderStatusLinear = view.findViewById<LinearLayout>(R.id.linear_order_status)
                orderStatusLinear.visibility = View.GONE

                val orderCountTextView = view.findViewById<TextView>(R.id.txt_order_count)
                orderCountTextView.text = String.format("%d", it.size)

                val orderPicturComImage = view.findViewById<ImageView>(R.id.img_car)
                orderPicturComImage.visibility = View.VISIBLE

            }
            holder.orderLinear.addView(view)
            holder.orderLinear.animate().duration = 500
            holder.orderLinear.animate().alpha(1.0f)
            holder.orderLinear.animate().start()
        }
        // Restores the expanded list after a rebind. switchOrderExpandStatusOnCellV2 with true
        // only appends views and never calls back here, so this cannot recurse.
        if (currentExpandStatus) {
            switchOrderExpandStatusOnCellV2(currentExpandStatus, holder)
        }
    }

    /**
     * With Timer v2.
     */
    private fun displayOrderDeliveryInfo(order: ShippingInfoRowData, currentView: View?) {
        //update view countdown text here
        val principalView = currentView
            ?: layoutInflater.inflate(R.layout.comp_index_delivery_v2, null)
        // Fills a comp_index_delivery_v2 view for one order, inflating a detached one when
        // currentView is null. The same layout also serves the multi-order summary, so each draw
        // hides the summary parts and shows the single-order parts.
        principalView.findViewById<LinearLayout>(R.id.linear_multiple_order).visibility = View.GONE
        val deliveryTimeInfoTextView = principalView.findViewById<TextView>(R.id.txt_delivery_time_info)
        deliveryTimeInfoTextView.visibility = View.VISIBLE
        principalView.findViewById<LinearLayout>(R.id.linear_order_status).visibility = View.VISIBLE
        principalView.findViewById<ImageView>(R.id.img_car).visibility = View.GONE

        // Seconds left until the estimate, because the current time is turned into epoch seconds
        // before subtracting. Example: an estimate 600 s ahead gives 600, and the datetime stays.
        // An estimate of 0.0 always shows the datetime, whatever the interval is.
        val deliveryTimeInterval = (order.estimated_delivery_time - (System.currentTimeMillis() / 1000))
        // Shipping model "1" gets the arrival label, and every other model id, null included, gets
        // the completion label.
        var deliveryTimeText = if (order.shipping_model_id == "1")
            "預估抵達時間："
        else
            "預估完成時間："
        // Once the estimated time has passed, show "--" instead of the delivery time
        deliveryTimeText +=
            if (order.estimated_delivery_time == 0.0 || deliveryTimeInterval > 0)
                order.delivery_datetime.toString()
            else
                "--"

        deliveryTimeInfoTextView.text = deliveryTimeText
        principalView.findViewById<TextView>(R.id.txt_order_status).text = order.ship_status
        // Status and order number are written on every tick as well, so the view reflects the
        // order object captured when the timer was scheduled.
        principalView.findViewById<TextView>(R.id.txt_order_info).text = "#訂單號：" + order.order_no
    }

    /**
     * Opens StoreActivity with two string extras. tbGoogleSwitch falls back to "TB" when the view
     * model or its value is missing, and isShowDetail is the text "true" or "false". Nothing
     * happens without a context.
     */
    internal fun go2Store(showDetail: Boolean = false) {
        context?.let {
            val intent = Intent(it, StoreActivity::class.java)
            val bundle1 = Bundle()
            val tbAndGoogleSwitchValueAsString: String = indexViewModel?.tbGoogleSwitch?.value?:"TB"
            bundle1.putString("tbGoogleSwitch", tbAndGoogleSwitchValueAsString)
            bundle1.putString("isShowDetail", if (showDetail) "true" else "false")
            intent.putExtras(bundle1)
            startActivity(intent)
        }
    }

    /**
     * One receiver instance per fragment. It is registered under INDEX_BROADCAST_KEY with
     * RECEIVER_NOT_EXPORTED in onStart and before each jump to StoreActivity, so only broadcasts
     * from inside this app reach it.
     */
    internal val mBroadcastReceiver: BroadcastReceiver =
        IndexBroadcastReceiver(this)

    /**
     * A missing active network, or one that is not connected, counts as offline. In that case the
     * network screen is started and the host activity is finished.
     */
    private fun checkNetwork() {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        if(!isConnected){
            startActivity(Intent(context, networkactivity::class.java))
            activity?.finish()
        }
    }

    /**
     * Returns the switch's current value, which is null until the view model sets it.
     * indexViewModel must already have been created by onCreateView.
     */
    fun getTbGoogleSwitch(): String? {
        return indexViewModel!!.tbGoogleSwitch.value
    }

    /**
     * Shows at most one hint balloon under the store label. It needs the switch to be "TB" and the
     * preference "key" in "toolTipShow" to still be true, its default. "closed" wins over
     * "offline"; the distance hint shows only when neither applies, the distance check status is
     * false, and location permission and GPS are both on. A balloon is built even when no hint
     * applies.
     */
    private fun showTooltip(){
        val sharedPreferences = context?.getSharedPreferences("toolTipShow", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        val showTooltip = sharedPreferences?.getBoolean("key", true)

        val balloon = context?.let {
            Balloon.Builder(it)
                .setLayout(R.layout.tooltip_alert)
                .setArrowSize(15)
                .setArrowOrientation(ArrowOrientation.BOTTOM)
                .setBackgroundColorResource(R.color.tooltip_background)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setMarginRight(20)
                .build()
        }

        if(balloon!=null){

            if(indexViewModel!!.tbGoogleSwitch.value == "TB"){

                if(showTooltip == true){

                    val distanceStatus = indexViewModel?.chkDistanceModelData?.value?.status

                    val locationPermission = GHWLocationHandle.getInstance(activity as AppCompatActivity)!!.checkPermission()
                    // The && skips the GPS query when location permission is missing, so gpsStatus
                    // is simply false in that case.
                    val gpsStatus = locationPermission && GHWLocationHandle.getInstance(activity as AppCompatActivity)!!.checkGPSIsOpen()

                    val storeStatus = indexViewModel!!.storeStatus.value

                    val closeBtn = balloon.getContentView().findViewById<ImageView>(R.id.close_tooltip)
                    val txtDesc = balloon.getContentView().findViewById<TextView>(R.id.txt_message)

                    // Only the close button stores false, which stops every later hint. Following
                    // the link dismisses the balloon without storing anything, so a hint can
                    // appear again on the next distance check.
                    closeBtn.setOnClickListener {
                        balloon.dismiss()
                        editor?.putBoolean("key",false)?.commit()
                    }

                    if(storeStatus == "closed"){

                        val descText91 = "現在非門店營業時間，您仍可以下預約訂單。若要即時配送，請更換為其他或24小時門店。更改門店"

                        val spannableString91 = SpannableStringBuilder(descText91)

                        // Offsets 41 to 45 mark the last four characters of this 45-character
                        // text, the tappable link; setSpan's end offset is exclusive. Editing the
                        // text means recounting the offsets of all three spans.
                        spannableString91.setSpan(StyleSpan(Typeface.BOLD), 41, 45, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        spannableString91.setSpan(UnderlineSpan(), 41, 45, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        // The link opens StoreActivity without detail and then closes the balloon.
                        // The same handler shape repeats for the offline and distance hints.
                        val clickableSpan91 = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // Handle the click event here
                                go2Store()
                                balloon.dismiss()
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                // super applies the default link colour and underline. The colour
                                // is then forced to black and any shadow is cleared. The bold and
                                // underline look also comes from the StyleSpan and UnderlineSpan
                                // on the same range.
                                super.updateDrawState(ds)
                                // Set the color of the link text
                                ds.color = resources.getColor(android.R.color.black)
                                ds.clearShadowLayer()
                            }
                        }

                        // A transparent highlight keeps the link from flashing a selection colour
                        // when tapped. LinkMovementMethod, set below, is what lets the
                        // ClickableSpan receive taps at all.
                        txtDesc.highlightColor = resources.getColor(android.R.color.transparent)
                        spannableString91.setSpan(clickableSpan91, 41, 45, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        txtDesc.text =  spannableString91
                        txtDesc.movementMethod = LinkMovementMethod.getInstance()

                        balloon.showAlign(BalloonAlign.BOTTOM, storeText)

                    } else if(storeStatus == "offline"){

                        val descText92 = "目前所選門店暫休中，更改門店"

                        val spannableString92 = SpannableStringBuilder(descText92)

                        // Offsets 10 to 14 are the last four characters of this 14-character text.
                        // They must match the link span set further down.
                        spannableString92.setSpan(StyleSpan(Typeface.BOLD), 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        spannableString92.setSpan(UnderlineSpan(), 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        val clickableSpan92 = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // Handle the click event here
                                go2Store()
                                balloon.dismiss()
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // Set the color of the link text
                                ds.color = resources.getColor(android.R.color.black)
                                ds.clearShadowLayer()
                            }
                        }

                        txtDesc.highlightColor = resources.getColor(android.R.color.transparent)
                        spannableString92.setSpan(clickableSpan92, 10, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        txtDesc.text =  spannableString92
                        txtDesc.movementMethod = LinkMovementMethod.getInstance()

                        balloon.showAlign(BalloonAlign.BOTTOM, storeText)

                    } else if(!distanceStatus!! && gpsStatus){

                        val descText31 = "所選地址離你現在位置好像有點距離喔。更改地點"

                        val spannableString31 = SpannableStringBuilder(descText31)

                        // Offsets 18 to 22 are the last four characters of this 22-character text.
                        // They must match the link span set further down.
                        spannableString31.setSpan(StyleSpan(Typeface.BOLD), 18, 22, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        spannableString31.setSpan(UnderlineSpan(), 18, 22, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        val clickableSpan31 = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // Handle the click event here
                                go2Store()
                                balloon.dismiss()
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                // Set the color of the link text
                                ds.color = resources.getColor(android.R.color.black)
                                ds.clearShadowLayer()
                            }
                        }

                        txtDesc.highlightColor = resources.getColor(android.R.color.transparent)
                        spannableString31.setSpan(clickableSpan31, 18, 22, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        txtDesc.text =  spannableString31
                        txtDesc.movementMethod = LinkMovementMethod.getInstance()

                        balloon.showAlign(BalloonAlign.BOTTOM, storeText)

                    }
                }
            }
        }
    }

    /**
     * Installs the delegate and the data source on every onStart. The data source answers from the
     * view model's current LiveData values, so any reload draws from whatever those values hold at
     * that moment.
     */
    private fun prepareUI() {
        indexTable.delegate = IndexRecyclerDelegate()
        indexTable.setDataSource(object : GHWRecyclerView.DataSource {
            override fun numberOfSectionsInListView(adapter: GHWRecyclerView.GHWRecyclerAdapter): Int {
                return 0
            }

            override fun numberOfRowsInSection(
                adapter: GHWRecyclerView.GHWRecyclerAdapter,
                section: Int
            ): Int {
                // Seven fixed rows followed by one row per popular category
                var numberOfTab = 0
                // A null list counts as zero entries, which leaves only the seven fixed rows.
                indexViewModel?.categoryListArrLiveData?.value?.let {
                    numberOfTab = it.size
                }
                // Rows above 6 read categoryListArrLiveData entry (row - 7). With N entries the
                // table has N + 7 rows, numbered 0 to N + 6. Example: N = 3 gives rows 0..9, and
                // rows 7 to 9 read entries 0 to 2. Keep this count, the row switch in
                // getItemView and the holder switch in getItemViewHolder in step.
                return numberOfTab + 7
            }

            override fun getSectionView(holder: RecyclerView.ViewHolder, section: Int) {

            }

            // Binds one row from the view model's current values. Each fixed block is first
            // cleared, hidden and given height 0, and it is shown again only for a non-empty list.
            // A rebind therefore never stacks views, and an empty or null list leaves no gap. Each
            // branch's cast must match the holder getItemViewHolder returns for that row.
            override fun getItemView(holder: RecyclerView.ViewHolder, indexPath: GHWIndexPath?) {
                indexPath?.let {
                    when (it.row) {
                        0 -> {
                            // Tapping the order container toggles the expanded list. With a single
                            // order, switchOrderExpandStatusOnCellV2 opens its tracking instead of
                            // expanding.
                            deliveryOrderDisplayOnCellV2(holder as OrderViewHolder)
                            holder.orderLinear.setOnClickListener {
                                switchOrderExpandStatusOnCellV2(!currentExpandStatus, holder)
                            }
                        }
                        1 -> {
                            // The header is driven by observers rather than drawn here.
                            // HeaderTimeRangeUpdater follows timeRange and HolderVisibilityUpdater
                            // follows the delivery type, both bound to viewLifecycleOwner.
                            indexViewModel!!.timeRange.observe(
                                viewLifecycleOwner,
                                HeaderTimeRangeUpdater(holder)
                            )
                            indexViewModel!!.deliveryTypeLiveData.observe(
                                viewLifecycleOwner,
                                HolderVisibilityUpdater(holder)
                            )
                        }
                        2 -> {
                            (holder as BannerViewHolder).bannerGrid.removeAllViews()
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams.height = 0
                            indexViewModel?.bannerArrLiveData?.value?.let {

                                if (it.isNotEmpty()) {
                                    holder.itemView.visibility = View.VISIBLE
                                    holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                }

                                for (item in it) {
                                    val view =
                                        layoutInflater.inflate(R.layout.cell_index_banner_item, null)
                                    val params =
                                        FrameLayout.LayoutParams(
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        )
                                    // setMargins takes raw pixels, so tiles get 5 px on each side
                                    // whatever the screen density.
                                    params.setMargins(5, 5, 5, 5)
                                    view.layoutParams = params
                                    imageLoader?.let { imageLoader ->

                                        val bannerBtn: RoundedImageView = view.findViewById(R.id.btn_banner_item)
                                        val imageUrlString = item.image
                                        val request = ImageRequest.Builder(bannerBtn.context)
                                            .listener(BannerImageListener(view, imageLoader))
                                            .data(imageUrlString)
                                            .target(bannerBtn) // This view will display the image
                                            .build()
                                        imageLoader.enqueue(request)
                                    }

                                    holder.bannerGrid.addView(view)
                                    val btn1: RoundedImageView =
                                        view.findViewById(R.id.btn_banner_item)
                                    btn1.setOnClickListener {
                                        activity?.let {
                                            val url = item.url
                                            // A tap navigates only when redirectType is not "0"
                                            // and the URL is non-empty and matches
                                            // Patterns.WEB_URL. Type "2" opens the in-app browser,
                                            // "1" opens a category with the URL, and any other
                                            // type does nothing. select_promotion is logged in
                                            // every case. Example: type "1" with a valid URL calls
                                            // go2Category(url).
                                            if (item.redirectType != "0" && Patterns.WEB_URL.matcher(
                                                    url
                                                ).matches() && url.isNotEmpty()
                                            ) {
                                                if (item.redirectType == "2") {
                                                    (it as MainContainerActivity).go2InappWeb(url)
                                                } else if (item.redirectType == "1") {
                                                    (it as MainContainerActivity).go2Category(url)
                                                }
                                            }
                                        }
                                        val firebaseBundleLocal = Bundle()
                                        firebaseBundleLocal.putString("promotion_name", item.name)
                                        firebaseBundleLocal.putString("screen_view", "首頁")
                                        Constants.FirebaseAnalytics(
                                            "select_promotion",
                                            firebaseBundleLocal,
                                            UserInfoManager.getInstance()
                                                .getHashAccount(activity as MainContainerActivity)
                                        )
                                    }
                                }
                            }
                        }
                        3 -> {
                            (holder as CategoryViewHolder).categoryGrid.removeAllViews()
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams.height = 0
                            // See-more opens the full category screen with no preset and logs
                            // home_category_more, even while the row itself is hidden.
                            holder.seeMoreText.setOnClickListener {
                                (this@IndexFragment.activity as MainContainerActivity).go2Category()
                                val firebaseBundleLocal = Bundle()
                                firebaseBundleLocal.putString("screen_view", "首頁")
                                Constants.FirebaseAnalytics(
                                    "home_category_more", firebaseBundleLocal,
                                    UserInfoManager.getInstance()
                                        .getHashAccount(activity as MainContainerActivity)
                                )
                            }
                            indexViewModel?.categoryArrLiveData?.value?.let {
                                if (it.isNotEmpty()) {
                                    holder.itemView.visibility = View.VISIBLE
                                    holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                }
                                for (item in it) {
                                    val view =
                                        layoutInflater.inflate(
                                            R.layout.cell_index_category_item,
                                            null
                                        )
                                    val params =
                                        FrameLayout.LayoutParams(
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        )
                                    params.setMargins(5, 5, 5, 5)
                                    view.layoutParams = params
                                    val nameLabel: TextView = view.findViewById(R.id.txt_cate_name)
                                    nameLabel.text = item.categoryName
                                    imageLoader?.let { imageLoader ->

                                        val iconIamge: ImageView = view.findViewById(R.id.img_cate)
                                        val imageUrlString = item.image
                                        val request = ImageRequest.Builder(iconIamge.context)
                                            .data(imageUrlString)
                                            .target(iconIamge) // This view will display the image
                                            .build()
                                        imageLoader.enqueue(request)
                                    }


                                    holder.categoryGrid.addView(view)
                                    // A tile opens that category's product list by categoryId and
                                    // reports both the id and the name.
                                    view.setOnClickListener {
                                        (activity as MainContainerActivity).go2CategoryProducts(
                                            item.categoryId
                                        )
                                        val firebaseBundleLocal = Bundle()
                                        firebaseBundleLocal.putString(
                                            "select_product_list_id",
                                            item.categoryId
                                        )
                                        firebaseBundleLocal.putString(
                                            "select_product_list_name",
                                            item.categoryName
                                        )
                                        firebaseBundleLocal.putString("screen_view", "首頁")
                                        Constants.FirebaseAnalytics(
                                            "select_product_list",
                                            firebaseBundleLocal,
                                            UserInfoManager.getInstance()
                                                .getHashAccount(activity as MainContainerActivity)
                                        )
                                    }
                                }
                            }
                        }
                        4 -> {
                            (holder as PromoViewHolder).promoGrid.removeAllViews()
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams.height = 0
                            // The promotion row's see-more label is hidden on every bind, although
                            // it keeps its click handler.
                            holder.seeMoreText.visibility = View.GONE
                            holder.seeMoreText.setOnClickListener {
                                (this@IndexFragment.activity as MainContainerActivity).go2Category()
                                Constants.FirebaseAnalytics(
                                    "home_recommend_more",
                                    null,
                                    UserInfoManager.getInstance()
                                        .getHashAccount(activity as MainContainerActivity)
                                )
                            }
                            indexViewModel?.let{ vm ->
                                vm.promotionArrLiveData.value?.let{
                                    if (it.isNotEmpty()) {
                                        holder.itemView.visibility = View.VISIBLE
                                        holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    }
                                    for (item in it) {
                                        // Each product card is a new ProductItemView, and the
                                        // context is asserted non-null here, so binding needs the
                                        // fragment to be attached. QtyChangeCallback is given the
                                        // view model, the fragment, the card and the item.
                                        val view = context?.let { ProductItemView(it) }!!
                                        view.setCallback(QtyChangeCallback(vm, this@IndexFragment, view, item))
                                        val params =
                                            ConstraintLayout.LayoutParams(
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                            )
                                        params.setMargins(5, 5, 5, 5)
                                        view.layoutParams = params
                                        // The sale price is shown as a bare number and the list
                                        // price with a dollar sign, so 120 becomes "$120". The
                                        // list price is hidden when both prices are equal.
                                        view.findViewById<TextView>(R.id.txt_price).text = String.format("%d", item.salesPrice)
                                        view.findViewById<TextView>(R.id.txt_org_price).text = String.format("\$%d", item.price)

                                        if (item.salesPrice == item.price) {
                                            view.findViewById<TextView>(R.id.txt_org_price).visibility = View.GONE
                                        }
                                        else {
                                            view.findViewById<TextView>(R.id.txt_org_price).visibility = View.VISIBLE
                                        }
                                        // Runs before the product name is set. It changes only
                                        // line limits and the promotion labels, never the
                                        // description text, so the name written next stays as set.
                                        bindPromotionBlock(
                                            root          = view,
                                            descId      = R.id.txt_product_desc,
                                            p1Id        = R.id.txt_promotion,
                                            p2Id        = R.id.txt_promotion_2,
                                            frameId     = R.id.frame_promotion,
                                            promotions  = item.productPromotions,
                                            getMsg      = CalloutMsgGetter
                                        )
                                        view.findViewById<TextView>(R.id.txt_product_desc).text = item.itemName

                                        imageLoader?.let { imageLoader ->

                                            val imageProduct: ImageView =
                                                view.findViewById(R.id.img_product)
                                            val imageUrlString = item.image
                                            val request = ImageRequest.Builder(imageProduct.context)
                                                .data(imageUrlString)
                                                .target(imageProduct) // This view will display the image
                                                .build()
                                            imageLoader.enqueue(request)
                                        }

                                        // Each of the five watermark slots stays INVISIBLE unless
                                        // its flag is true, so hidden slots keep their place in
                                        // the card. Images are requested only for slots that are
                                        // shown.
                                        val ww = item.watermark
                                        view.findViewById<ImageView>(R.id.img_product_watermark_cover).visibility = checkWatermark(ww?.coverVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_lefttop).visibility = checkWatermark(ww?.brandVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_leftbottom).visibility = checkWatermark(ww?.calloutMsgVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_rightbottom).visibility = checkWatermark(ww?.markVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_righttop).visibility = checkWatermark(ww?.discountVisible)

                                        if (ww?.calloutMsgVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_leftbottom)
                                                // ww is non-null here, since one of its flags
                                                // compared equal to true; the same holds for each
                                                // watermark block below.
                                                val sImageUrlString = ww!!.calloutMsgImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.coverVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_cover)
                                                val sImageUrlString = ww!!.coverImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.brandVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_lefttop)
                                                val sImageUrlString = ww!!.brandImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.markVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_rightbottom)
                                                val sImageUrlString = ww!!.markImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.discountVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_righttop)
                                                val sImageUrlString = ww!!.discountImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }

                                        // The product number is set before the quantity. The
                                        // quantity is read from vm.getProductQty for that same
                                        // number at bind time.
                                        view.setProductNumber(item.productNumber)
                                        view.setQuantity(vm.getProductQty(item.productNumber))
                                        holder.promoGrid.addView(view)
                                        view.setOnClickListener {
                                            (activity as MainContainerActivity).go2Product(item.productNumber)
                                            val firebaseBundleLocal = Bundle()
                                            firebaseBundleLocal.putString("currency", "TWD")
                                            // Both value and price carry the effective price.
                                            // Example: price 100 and salesPrice 80 report 80, and
                                            // equal prices report that price.
                                            val price = if (item.price == item.salesPrice) item.price else item.salesPrice
                                            firebaseBundleLocal.putString("value", price.toString())
                                            firebaseBundleLocal.putString("item_id", item.productNumber)
                                            firebaseBundleLocal.putString("item_name", item.itemName)
                                            firebaseBundleLocal.putString("item_variant", item.itemSpec)
                                            firebaseBundleLocal.putString("item_category", item.main_category)
                                            firebaseBundleLocal.putInt("price", if (item.price == item.salesPrice) item.price else item.salesPrice)
                                            firebaseBundleLocal.putInt("quantity", 1)
                                            Constants.FirebaseAnalytics(
                                                "home_recommend",
                                                firebaseBundleLocal,
                                                UserInfoManager.getInstance()
                                                    .getHashAccount(activity as MainContainerActivity)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        5 -> {
                            (holder as DiscountViewHolder).discountGrid.removeAllViews()
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams.height = 0
                            indexViewModel?.discountArrLiveData?.value?.let {
                                if (it.isNotEmpty()) {
                                    holder.itemView.visibility = View.VISIBLE
                                    holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                }
                                for (item in it) {
                                    val view =
                                        layoutInflater.inflate(
                                            R.layout.cell_index_discount_item,
                                            null
                                        )
                                    val params =
                                        FrameLayout.LayoutParams(
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                        )
                                    params.setMargins(5, 5, 5, 5)
                                    view.layoutParams = params
                                    imageLoader?.let { imageLoader ->

                                        val bannerBtn: RoundedImageView =
                                            view.findViewById(R.id.btn_discount_item)
                                        val imageUrlString = item.image
                                        val request = ImageRequest.Builder(bannerBtn.context)
                                            .listener(DiscountImageListener(view, imageLoader))
                                            .data(imageUrlString)
                                            .target(bannerBtn) // This view will display the image
                                            .build()
                                        imageLoader.enqueue(request)
                                    }

                                    holder.discountGrid.addView(view)
                                    val btn1: RoundedImageView =
                                        view.findViewById(R.id.btn_discount_item)
                                    btn1.setOnClickListener {
                                        activity?.let {
                                            val url = item.url
                                            if (item.redirectType != "0" && Patterns.WEB_URL.matcher(
                                                    url
                                                ).matches() && url.isNotEmpty()
                                            ) {
                                                if (item.redirectType == "2") {
                                                    (it as MainContainerActivity).go2InappWeb(url)
                                                } else if (item.redirectType == "1") {
                                                    (it as MainContainerActivity).go2Category(url)
                                                }
                                            }
                                        }
                                        // Discount tiles follow the banner redirect rules, but
                                        // they report imageDesc as the promotion name.
                                        val firebaseBundleLocal = Bundle()
                                        firebaseBundleLocal.putString(
                                            "promotion_name",
                                            item.imageDesc
                                        )
                                        firebaseBundleLocal.putString("screen_view", "首頁")
                                        Constants.FirebaseAnalytics(
                                            "select_promotion",
                                            firebaseBundleLocal,
                                            UserInfoManager.getInstance()
                                                .getHashAccount(activity as MainContainerActivity)
                                        )
                                    }
                                }
                            }
                        }
                        6 -> {
                            (holder as TicketViewHolder).ticketGrid.removeAllViews()
                            holder.itemView.visibility = View.GONE
                            holder.itemView.layoutParams.height = 0
                            // See-more opens the coupon centre. Each coupon's view comes from a
                            // TicketItem built with the context and that item.
                            holder.seeMoreText.setOnClickListener {
                                (activity as MainContainerActivity).goCouponCenter()
                            }

                            indexViewModel?.let { vm ->
                                vm.ticketArrLiveData.value?.let {
                                    if (it.isNotEmpty()) {
                                        holder.itemView.visibility = View.VISIBLE
                                        holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    }
                                    for (item in it) {
                                        val ticketItem = TicketItem(context, item)

                                        val itemView = ticketItem.view
                                        holder.ticketGrid.addView(itemView)

                                    }
                                }
                            }

                        }
                        else -> {}
                    }
                    // Runs after the when, whose else branch does nothing for these rows. The cast
                    // holds because getItemViewHolder returns a CategoryListViewHolder for every
                    // row above 6.
                    if (indexPath.row > 6) {
                        (holder as CategoryListViewHolder).cateListGrid.removeAllViews()
                        holder.itemView.visibility = View.GONE
                        holder.itemView.layoutParams.height = 0
                        indexViewModel?.let { vm ->
                            vm.categoryListArrLiveData.value?.let{
                                // The entry index is the row minus seven, so row 7 reads entry 0.
                                // The analytics suffix below uses row - 6, so the same row reports
                                // "home_promo_cat1_more".
                                val catProductModel = it[indexPath.row - 7]
                                holder.titleText.text = catProductModel.name

                                holder.seeMoreText.setOnClickListener {
                                    (activity as MainContainerActivity).go2CategoryProducts(catProductModel.id.toString())
                                    val firebaseBundleLocal = Bundle()
                                    firebaseBundleLocal.putString("category_name", catProductModel.name)
                                    firebaseBundleLocal.putString("screen_view", "首頁")
                                    val catNumber = indexPath.row - 6
                                    Constants.FirebaseAnalytics(
                                        "home_promo_cat" + catNumber + "_more",
                                        firebaseBundleLocal,
                                        UserInfoManager.getInstance()
                                            .getHashAccount(activity as MainContainerActivity)
                                    )
                                }

                                // The row becomes visible only for a non-empty product list, yet
                                // the more tile below is added whenever the list is not null. A
                                // null productList leaves the row hidden with only its title and
                                // see-more handler set.
                                catProductModel.productList?.let{
                                    if (it.isNotEmpty()) {
                                        holder.itemView.visibility = View.VISIBLE
                                        holder.itemView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                                    }
                                    for (item in it) {
                                        val view = context?.let { ProductItemView(it) }!!
                                        view.setCallback(IndexItemQtyChangeCallback(vm, this@IndexFragment, view, item))
                                        val params =
                                            ConstraintLayout.LayoutParams(
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                            )
                                        params.setMargins(5, 5, 5, 5)
                                        view.layoutParams = params
                                        view.findViewById<TextView>(R.id.txt_price).text = String.format("%d", item.salesPrice)
                                        view.findViewById<TextView>(R.id.txt_org_price).text = String.format("\$%d", item.price)
                                        if (item.salesPrice == item.price) {
                                            view.findViewById<TextView>(R.id.txt_org_price).visibility = View.GONE
                                        }
                                        else {
                                            view.findViewById<TextView>(R.id.txt_org_price).visibility = View.VISIBLE
                                        }
                                        bindPromotionBlock(
                                            root        = view,
                                            descId    = R.id.txt_product_desc,
                                            p1Id      = R.id.txt_promotion,
                                            p2Id      = R.id.txt_promotion_2,
                                            frameId   = R.id.frame_promotion,
                                            promotions = item.productPromotions,
                                            getMsg     = CalloutMsgGetter
                                        )

                                        view.findViewById<TextView>(R.id.txt_product_desc).text = item.itemName

                                        imageLoader?.let { imageLoader ->

                                            val imageProduct: ImageView =
                                                view.findViewById(R.id.img_product)
                                            // Cards in this row load their picture from images,
                                            // while promotion cards read image.
                                            val imageUrlString = item.images
                                            val request = ImageRequest.Builder(imageProduct.context)
                                                .data(imageUrlString)
                                                .target(imageProduct) // This view will display the image
                                                .build()
                                            imageLoader.enqueue(request)
                                        }

                                        val ww = item.watermark
                                        view.findViewById<ImageView>(R.id.img_product_watermark_cover).visibility = checkWatermark(ww?.coverVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_lefttop).visibility = checkWatermark(ww?.brandVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_leftbottom).visibility = checkWatermark(ww?.calloutMsgVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_rightbottom).visibility = checkWatermark(ww?.markVisible)
                                        view.findViewById<ImageView>(R.id.img_product_watermark_righttop).visibility = checkWatermark(ww?.discountVisible)

                                        if (ww?.calloutMsgVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_leftbottom)
                                                val sImageUrlString = ww!!.calloutMsgImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.coverVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_cover)
                                                val sImageUrlString = ww!!.coverImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.brandVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_lefttop)
                                                val sImageUrlString = ww!!.brandImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.markVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_rightbottom)
                                                val sImageUrlString = ww!!.markImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }
                                        if (ww?.discountVisible == true) {
                                            imageLoader?.let { imageLoader ->

                                                val watermarkImage: ImageView =
                                                    view.findViewById(R.id.img_product_watermark_righttop)
                                                val sImageUrlString = ww!!.discountImageUrl
                                                val sRequest = ImageRequest.Builder(watermarkImage.context)
                                                    .data(sImageUrlString)
                                                    .target(watermarkImage) // This view will display the image
                                                    .build()
                                                imageLoader.enqueue(sRequest)
                                            }
                                        }

                                        view.setProductNumber(item.productNumber)
                                        view.setQuantity(vm.getProductQty(item.productNumber))

                                        holder.cateListGrid.addView(view)
                                        view.setOnClickListener {
                                            (activity as MainContainerActivity).go2Product(item.productNumber)
                                            // The item details go in a nested Bundle under
                                            // "items", and value and price carry the effective
                                            // price as an Int. The card displays itemName, while
                                            // this event reports item_name.
                                            val firebaseBundleLocal = Bundle()
                                            firebaseBundleLocal.putString("currency", "TWD")
                                            firebaseBundleLocal.putString("screen_view", "首頁")
                                            val price = if (item.price == item.salesPrice) item.price else item.salesPrice
                                            firebaseBundleLocal.putInt("value", price)
                                            firebaseBundleLocal.putString("page", "home")
                                            firebaseBundleLocal.putString("item_list_id", item.categoryId)
                                            firebaseBundleLocal.putString("item_list_name", item.categoryName)
                                            val firebasebundle = Bundle()
                                            firebasebundle.putString("item_id", item.productNumber)
                                            firebasebundle.putString("item_name", item.item_name)
                                            firebasebundle.putString("item_variant", item.itemSpec)
                                            firebasebundle.putInt("price", price)
                                            firebasebundle.putInt("quantity", 1)
                                            firebasebundle.putString("item_category", item.main_category)
                                            firebaseBundleLocal.putBundle("items", firebasebundle)
                                            Constants.FirebaseAnalytics(
                                                "select_item",
                                                firebaseBundleLocal,
                                                UserInfoManager.getInstance()
                                                    .getHashAccount(activity as MainContainerActivity)
                                            )
                                        }
                                    }
                                    // Appended after the products. Its click repeats the see-more
                                    // navigation and event, but without the screen_view parameter.
                                    val more = layoutInflater.inflate(R.layout.comp_product_more, null)
                                    holder.cateListGrid.addView(more)
                                    more.setOnClickListener {
                                        (activity as MainContainerActivity).go2CategoryProducts(
                                            catProductModel.id.toString()
                                        )
                                        val firebaseBundleLocal = Bundle()
                                        firebaseBundleLocal.putString("category_name", catProductModel.name)
                                        val catNumber = indexPath.row - 6
                                        Constants.FirebaseAnalytics(
                                            "home_promo_cat" + catNumber + "_more",
                                            firebaseBundleLocal,
                                            UserInfoManager.getInstance()
                                                .getHashAccount(activity as MainContainerActivity)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Inflates all eight row layouts on every call and returns only the holder for the
            // requested row; the rest are dropped. Row 0 gets the order holder, row 1 the header,
            // rows 2 to 6 the fixed blocks, and any row above 6 a category-list holder. A null
            // path or a negative row returns null.
            override fun getItemViewHolder(
                cell: RecyclerView?,
                indexPath: GHWIndexPath?
            ): RecyclerView.ViewHolder? {
                // One LayoutParams instance is given to all eight inflated views, and only the
                // returned view is kept.
                val params = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                var view = layoutInflater.inflate(R.layout.cell_index_header, null)
                view.layoutParams = params
                val headerHolder = HeaderViewHolder(view)
                headerHolder.timeRangeText = view.findViewById(R.id.txt_time_range)

                view = layoutInflater.inflate(R.layout.cell_index_order, null)
                view.layoutParams = params
                val orderHolder = OrderViewHolder(view)

                orderHolder.orderLinear = view.findViewById(R.id.linear__oncell_order)

                view = layoutInflater.inflate(R.layout.cell_index_banner, null)
                view.layoutParams = params
                val bannerHolder = BannerViewHolder(view)
                bannerHolder.bannerGrid = view.findViewById(R.id.grid_banner)

                view = layoutInflater.inflate(R.layout.cell_index_category, null)
                view.layoutParams = params
                val categoryHolder = CategoryViewHolder(view)
                categoryHolder.categoryGrid = view.findViewById(R.id.grid_category)
                categoryHolder.seeMoreText = view.findViewById(R.id.txt_seemore)

                view = layoutInflater.inflate(R.layout.cell_index_promo, null)
                view.layoutParams = params
                val promoHolder = PromoViewHolder(view)
                promoHolder.promoGrid = view.findViewById(R.id.grid_promos)
                promoHolder.seeMoreText = view.findViewById(R.id.txt_seemore)

                view = layoutInflater.inflate(R.layout.cell_index_discount, null)
                view.layoutParams = params
                val discountHolder = DiscountViewHolder(view)
                discountHolder.discountGrid = view.findViewById(R.id.grid_discount)

                view = layoutInflater.inflate(R.layout.cell_index_ticket, null)
                view.layoutParams = params
                val ticketHolder = TicketViewHolder(view)
                ticketHolder.ticketGrid = view.findViewById(R.id.grid_ticket)
                ticketHolder.seeMoreText = view.findViewById(R.id.txt_seemore)

                view = layoutInflater.inflate(R.layout.cell_index_category_list, null)
                view.layoutParams = params
                val cateListHolder = CategoryListViewHolder(view)
                cateListHolder.cateListGrid = view.findViewById(R.id.grid_cate_product)
                cateListHolder.titleText = view.findViewById(R.id.txt_title_name)
                cateListHolder.seeMoreText = view.findViewById(R.id.txt_seemore)

                indexPath?.let {
                    when (indexPath.row) {
                        0 -> return orderHolder
                        1 -> return headerHolder
                        2 -> return bannerHolder
                        3 -> return categoryHolder
                        4 -> return promoHolder
                        5 -> return discountHolder
                        6 -> return ticketHolder
                        else -> if (indexPath.row > 6) {
                            return cateListHolder
                        }
                    }
                }
                return null
            }

            override fun getSectionViewHolder(
                recyclerView: RecyclerView?,
                section: Int
            ): RecyclerView.ViewHolder? {
                return null
            }
        })
    }

    /**
     * Each holder exposes lateinit views that getItemViewHolder assigns right after construction.
     * Reading one before that throws UninitializedPropertyAccessException.
     */
    class HeaderViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var timeRangeText: TextView
    }

    class OrderViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var orderLinear: LinearLayout
    }

    class BannerViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var bannerGrid: GridLayout
    }

    class CategoryViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var categoryGrid: GridLayout
        lateinit var seeMoreText: TextView
    }

    class PromoViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var promoGrid: GridLayout
        lateinit var seeMoreText: TextView
    }
    class DiscountViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var discountGrid: GridLayout
    }
    class TicketViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var ticketGrid: GridLayout
        lateinit var seeMoreText: TextView
    }
    class CategoryListViewHolder(v: View) : GHWRecyclerView.GHWViewHolder(v) {
        lateinit var cateListGrid: GridLayout
        lateinit var titleText: TextView
        lateinit var seeMoreText: TextView
    }

    /**
     * Only an explicit true shows a slot. False and null both hide it without freeing its space.
     */
    private fun checkWatermark(v: Boolean?): Int {
        return if (v == true) {
            View.VISIBLE
        }
        else {
            View.INVISIBLE
        }
    }
    /**
     * 綁定「資訊塊」：描述 + 至多兩則促銷。
     * @param root   商品卡片 view（含 descId / p1Id / p2Id / frameId）
     */
    private fun <T> bindPromotionBlock(
        root: View,
        descId:   Int,
        p1Id:     Int,
        p2Id:     Int,
        frameId:  Int,
        promotions: List<T>,
        getMsg:  (T) -> String?
    ) {

        /* ---------- 0. 取 View ---------- */
        val desc    = root.findViewById<TextView>(descId)
        // Fills a card's promotion labels from a list of any type, using getMsg to pull each
        // entry's text. Null and blank texts are dropped, and only the first two that remain are
        // shown. Example: texts [null, "", "A", "B", "C"] give p1 "A" and p2 "B". With any message
        // the description shrinks to one line of at most 9 ems; with none it keeps two lines and
        // both labels stay hidden.
        val p1      = root.findViewById<TextView>(p1Id)
        val p2      = root.findViewById<TextView>(p2Id)
        val frame   = root.findViewById<View>(frameId)

        /* ---------- 1. 重設成「乾淨版」 ---------- */
        resetPromotionViews(desc, p1, p2)

        /* ---------- 2. 送出內容 ---------- */
        val msgs = promotions.mapNotNull(getMsg).filter { it.isNotBlank() }
        if (msgs.isNotEmpty()) {
            // 先把描述縮成單行
            desc.maxLines  = 1
            desc.maxEms = 9


            when {
                msgs.size >= 2 -> {
                    p1.setText(msgs[0]); p2.setText(msgs[1])
                    p1.visibility = View.VISIBLE
                    p2.visibility = View.VISIBLE
                }
                else -> {
                    p1.setText(msgs[0])
                    p1.visibility = View.VISIBLE
                    p2.visibility = View.GONE
                }
            }
            /* ---------- 3. 佈局完成後再限寬＆調距 ---------- */
            if (frame.isLaidOut && !frame.isLayoutRequested) {
                // 已排版完成，直接套用
                adjustWidthsAndSpacing(frame, p1, p2)
            } else {
                // 等第一次排版完成再量
                frame.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, l: Int, t: Int, r: Int, b: Int,
                        ol: Int, ot: Int, orr: Int, ob: Int
                    ) {
                        // The listener removes itself on its first call, so widths are set once
                        // per bind from the frame's laid-out width. Measuring before layout would
                        // see a width of 0.
                        frame.removeOnLayoutChangeListener(this)
                        adjustWidthsAndSpacing(frame, p1, p2)
                    }
                })
            }
        } else {
            desc.minLines  = 2
            p1.visibility = View.GONE
            p2.visibility = View.GONE
        }
    }
    /**
     * Caps each shown label at the width its text needs, within the space available: half the
     * frame each when both show, the full frame for one. Example: in a 300 px frame, if p1 needs
     * 200 and p2 needs 90, p1 gets 150 and p2 gets 90. Only with two labels does p1 get a 5 dp end
     * margin.
     */
    private fun adjustWidthsAndSpacing(
        frame: View,
        p1: TextView,
        p2: TextView
    ) {
        val txt1 = p1.text?.toString().orEmpty()
        val txt2 = p2.text?.toString().orEmpty()

        val halfFrame   = frame.width / 2         // 一半寬
        val wrapWidth   = frame.width             // 一行寬(供單字句)

        if (p1.visibility == View.VISIBLE && p2.visibility == View.VISIBLE) {
            val needP1 = desiredWidth(p1, txt1)
            val needP2 = desiredWidth(p2, txt2)

            p1.maxWidth = minOf(halfFrame, needP1)
            p2.maxWidth = minOf(halfFrame, needP2)
            (p1.layoutParams as ViewGroup.MarginLayoutParams).marginEnd =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, p1.resources.displayMetrics).toInt()
            // Assigning the same params back makes the view request a new layout, so the changed
            // margin takes effect.
            p1.layoutParams = p1.layoutParams
        } else {
            val needP1 = desiredWidth(p1, txt1)
            p1.maxWidth = minOf(wrapWidth, needP1)
        }
    }
    /**
     * Width a single-line label needs. It adds the text width rounded up, the horizontal padding,
     * the background drawable's padding, the widths of the start and end compound drawables, and
     * the drawable padding only when a drawable exists. Example: text 87.3 px with 8 px padding on
     * each side and no background or drawables gives 88 + 16 = 104.
     */
    private fun desiredWidth(tv: TextView, text: String?): Int {
        val paint   = TextPaint(tv.paint)
        val txtW    = ceil(paint.measureText(text.orEmpty()).toDouble()).toInt()

        val padH    = tv.paddingLeft + tv.paddingRight
        val bgH     = tv.background?.let { bg ->
            Rect().let { if (bg.getPadding(it)) it.left + it.right else 0 }
        } ?: 0
        // The array is ordered start, top, end, bottom, so s and e are the start and end
        // drawables. A drawable whose bounds were never set adds 0.
        val drawH = tv.compoundDrawablesRelative.let { (s, _, e, _) ->
            (s?.bounds?.width() ?: 0) + (e?.bounds?.width() ?: 0)
        }
        val extraGap = if (drawH > 0) tv.compoundDrawablePadding else 0

        return txtW + padH + bgH + drawH + extraGap
    }
    /**
     * Puts the description and both labels back to their defaults before each bind: two minimum
     * lines, empty hidden labels with no width cap, and no end margin on p1. A card never keeps
     * sizing from an earlier set of promotions.
     */
    private fun resetPromotionViews(
        desc: TextView,
        p1:   TextView,
        p2:   TextView
    ) {
        // 1) 描述：回到預設（兩行）
        desc.minLines = 2
        // 2) 促銷訊息：清空、移除寬度限制、重設邊距＋隱藏
        p1.text    = ""
        p2.text    = ""
        p1.maxWidth = Int.MAX_VALUE
        p2.maxWidth = Int.MAX_VALUE
        p1.visibility = View.GONE
        p2.visibility = View.GONE

        val lp = p1.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginEnd = 0
        p1.layoutParams = lp
    }

    companion object {
        /**
         * Action string for the IntentFilter used at every receiver registration in this fragment.
         */
        const val INDEX_BROADCAST_KEY = "com.qcommerce.index.broadcast"
    }
}
