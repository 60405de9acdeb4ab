/*
 * Hosts the app's main screen, a bottom tab bar over one frame, and swaps fragments into that
 * frame through switchPage, which also shows or hides the tab bar. Navigation requests arrive from
 * tab taps, the go2… methods that fragments and other screens call, in-app broadcasts,
 * notification intents and stored or dynamic deep links. handleDeeplink asks the view model to
 * resolve a link and then picks a page from the query keys of the resolved URL. The broadcast
 * receiver is registered in onResume and unregistered in onPause, and isInappWeb with
 * isReceiverKept keeps it registered while the in-app web screen is on top. A shared progress
 * dialog is shown at once by progressOn and dismissed after a delay by progressOff, unless
 * progressOn runs again first.
 */
package com.dravaza.q_commerce_android.views

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.utils.webviewmanager.WebViewManager
import com.dravaza.q_commerce_android.viewmodels.maincontainer.MainContainerViewModel
import com.dravaza.q_commerce_android.views.cart.CartFragment
import com.dravaza.q_commerce_android.views.category.CategoryFragment
import com.dravaza.q_commerce_android.views.category.CategoryProductsFragment
import com.dravaza.q_commerce_android.views.coupon.CouponCenterFragment
import com.dravaza.q_commerce_android.views.coupon.MyCouponFragment
import com.dravaza.q_commerce_android.views.delectaccount.DelectFragment
import com.dravaza.q_commerce_android.views.inappweb.InappWebActivity
import com.dravaza.q_commerce_android.views.index.IndexFragment
import com.dravaza.q_commerce_android.views.login.LoginActivity
import com.dravaza.q_commerce_android.views.member.MemberFragment
import com.dravaza.q_commerce_android.views.member.MemberMaintainFragment
import com.dravaza.q_commerce_android.views.mgm.GuideFragment
import com.dravaza.q_commerce_android.views.mgm.InviteFragment
import com.dravaza.q_commerce_android.views.ongoing.TrackingFragment
import com.dravaza.q_commerce_android.views.order.OrderFragment
import com.dravaza.q_commerce_android.views.product.ProductFragment
import com.dravaza.q_commerce_android.views.receiver.ReceiverFragment
import com.dravaza.q_commerce_android.views.receiver.ReceiverFragmentV2
import com.dravaza.q_commerce_android.views.recipe.RecipeFragment
import com.dravaza.q_commerce_android.views.refund.RefundFragment
import com.dravaza.q_commerce_android.views.search.SearchFragment
import com.dravaza.q_commerce_android.views.store.StoreFragment
import com.dravaza.q_commerce_android.views.taxid.TaxIdFragment
import com.dravaza.q_commerce_android.views.userorder.UserOrderFragment
import java.util.Locale

/**
 * Each fragment is built once per activity instance and reused, so values set on a fragment before
 * a switch, such as redirectUrl, stay until the next switch to it overwrites them.
 */
class MainContainerActivity: BaseActivity() {
    /**
     * These setters do nothing, so the layout and frame ids stay fixed to the values below.
     */
    override var baseFrameId: Int?
        get() = R.id.frame_container
        set(value) {}
    override var baseLayoutId: Int?
        get() = R.layout.layout_main_container
        set(value) {}

    companion object

    /**
     * Set by both in-app web launchers and cleared by the next onPause, which then keeps the
     * broadcast receiver registered instead of unregistering it.
     */
    var isInappWeb : Boolean = false
    /**
     * True only between an onPause that skipped unregistering and the next onResume, which then
     * skips registering, so each registerReceiver is matched by at most one unregisterReceiver.
     */
    private var isReceiverKept = false

    private lateinit var mainTabs: BottomNavigationView

    /**
     * Built lazily by the first progressOn and reused, then set back to null in onDestroy.
     */
    var progressDialog: Dialog? = null

    /**
     * Created on first access from the application context.
     */
    private val qCommerceApi: ApiService by lazy {
        ApiService(this.application)
    }

    /**
     * The tag passed with each fragment to changeFragment is fixed per page in switchPage; RECIPE
     * and MY_RECIPE share both fragment and tag.
     */
    private val indexFragment = IndexFragment()
    private val categoryFragment = CategoryFragment()
    private val cartFragment = CartFragment()
    private val orderFragment = OrderFragment()
    private val memberFragment = MemberFragment()
    private val memberMaintainFragment = MemberMaintainFragment()
    private val storeFragment = StoreFragment()
    private val searchFragment = SearchFragment()
    private val trackingFragment = TrackingFragment()
    private val refundFragment = RefundFragment()
    private val categoryProductFragment = CategoryProductsFragment()
    private val productFragment = ProductFragment()
    private val receiverFragment = ReceiverFragment()
    private val receiverFragmentV2 = ReceiverFragmentV2()
    private val taxidFragment = TaxIdFragment()
    private val delectFragment = DelectFragment()
    private val couponCenterFragment = CouponCenterFragment()
    private val myCouponFragment = MyCouponFragment()
    private val inviteFragment = InviteFragment()
    private val guideFragment = GuideFragment()
    private val userOrderFragment = UserOrderFragment()
    private val recipeFragment = RecipeFragment()

    private var mainContainerViewModel: MainContainerViewModel? = null
    private lateinit var mgmPromotionView: ConstraintLayout

    private lateinit var mgmPromotionMaskView: FrameLayout

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * delayed progress dismissal runs there.
     */
    private val mHandlerProgressOff = Handler()
    /**
     * One Runnable instance is kept so removeCallbacks in progressOn and onDestroy can cancel a
     * delay that progressOff posted.
     */
    private val runProgressOff = Runnable {
        handleProgressOff()
    }

    /**
     * Set when the cart tab opens the cart page after the view model reports items.
     */
    var cartTabOn: Boolean = false

    /**
     * Mirrors whether the tab bar is gone; the frame's insets listener reads it to decide whether
     * the frame pads itself above the system bar.
     */
    private var isBottomBarHidden: Boolean = true

    /**
     * Request code used only for the notification permission request.
     */
    private val PERMISSION_ID = 388891

    /**
     * Dispatches on the "method" extra; broadcasts with another action, no extras, no method or an
     * unknown method do nothing.
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            intent?.apply {
                if (action == "com.qcommerce.global.broadcast") {
                    extras?.apply {
                        val method = this.get("method")
                        if (method != null) {
                            when (method) {
                                "relogin" -> {
                                    reLoginAlert()
                                }
                                "goToOrderDetail" -> {
                                    // A missing tranNo becomes an empty order number rather than
                                    // skipping the tracking page.
                                    val tranNo = this.get("tranNo")?.toString() ?: ""
                                    go2Tracking(tranNo)
                                }
                                "checkDeeplink" -> {
                                    // Reads the link saved earlier by receiveFirebaseDynamicLink,
                                    // so a link that arrived before the store was chosen can be
                                    // handled once it is set.
                                    val deeplink = UserInfoManager.getInstance().getDeeplink(this@MainContainerActivity)
                                    if(deeplink != null) {
                                        handleDeeplink(Uri.parse(deeplink))
                                    }
                                }

                                "activityPageAction" -> {
                                    // Passes the whole extras bundle, so its "type" and "url" keys
                                    // pick the page there.
                                    activityPageAction(this)
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The open-app event is sent on every start, but only when stored member data exists.
     */
    override fun onStart() {
        super.onStart()
        if (UserInfoManager.getInstance().getMemberData(this, false) != null) {
            Log.d("ALVINDEBUG", "呼叫insider onOpenApp")
            InsiderHandlers.onOpenApp(this)
        }
    }

    /**
     * Views are looked up and listeners set before the first switchPage, because switchPage
     * reaches hideBottomBar, which uses the promotion views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebViewManager.getInstance(this).initial()

        // 取得SharedPreferences物件。
        val preferences: SharedPreferences? = getSharedPreferences("toolTipShow", MODE_PRIVATE)
        // 編輯存入
        val editor: SharedPreferences.Editor? = preferences?.edit()
        // commit writes synchronously, and the flag is set to true on every creation of this
        // screen.
        editor?.putBoolean("key", true)?.commit()

        mainTabs = findViewById(R.id.tabs)
        mainTabs.apply {
            // A null tint list keeps the menu icons in their own colours.
            itemIconTintList = null
            // Each branch switches the page and logs a navigation event with the hashed account;
            // returning true marks the tab as selected.
            setOnItemSelectedListener { item ->
                val bundle = Bundle()
                when (item.itemId) {
                    R.id.tab_index -> {
                        switchPage(FragmentType.INDEX)
                        bundle.putString("screen_view", "首頁")
                        Constants.FirebaseAnalytics(
                            "nav_home",
                            bundle,
                            UserInfoManager.getInstance().getHashAccount(this@MainContainerActivity)
                        )
                        true
                    }
                    R.id.tab_category   -> {
                        switchPage(FragmentType.CATEGORY)
                        bundle.putString("screen_view", "首頁")
                        Constants.FirebaseAnalytics(
                            "nav_categories",
                            bundle,
                            UserInfoManager.getInstance().getHashAccount(this@MainContainerActivity)
                        )
                        true
                    }
                    R.id.tab_cart       -> {
                        // The cart opens only after the view model answers; with an empty cart an
                        // alert is shown and the page stays as it was.
                        mainContainerViewModel?.hasCartItems() { hasItems ->
                            if (!hasItems) {
                                customAlertOn("還沒有加入商品喔~", false, null, null)
                                return@hasCartItems
                            }
                            cartTabOn = true
                            switchPage(FragmentType.CART)
                            bundle.putString("screen_view", "首頁")
                            Constants.FirebaseAnalytics(
                                "nav_cart",
                                bundle,
                                UserInfoManager.getInstance().getHashAccount(this@MainContainerActivity)
                            )
                        }
                        true
                    }
                    R.id.tab_order      -> {
                        switchPage(FragmentType.ORDER)
                        bundle.putString("screen_view", "首頁")
                        Constants.FirebaseAnalytics(
                            "nav_order",
                            bundle,
                            UserInfoManager.getInstance().getHashAccount(this@MainContainerActivity)
                        )
                        true
                    }
                    R.id.tab_member     -> {
                        switchPage(FragmentType.MEMBER)
                        bundle.putString("screen_view", "首頁")
                        Constants.FirebaseAnalytics(
                            "nav_member",
                            bundle,
                            UserInfoManager.getInstance().getHashAccount(this@MainContainerActivity)
                        )
                        true
                    }
                    else -> false
                }
            }
        }

        // These must be assigned before switchPage below, since the INDEX switch shows or hides
        // them.
        mgmPromotionView = findViewById<ConstraintLayout>(R.id.mgm_promotion_view)
        mgmPromotionMaskView = findViewById<FrameLayout>(R.id.mgm_mask)
        // Because isBottomBarHidden starts true, this first INDEX switch runs the full
        // hideBottomBar(false) path and lays out the tab bar.
        switchPage(FragmentType.INDEX)

        // Both the cancel button and a tap on the mask record the dismissal through Constants and
        // hide the promotion with its mask.
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById<ImageButton>(R.id.mgm_promotion_go)) {
            go2MGM();
        }

        InstrumentationCallbacks.setOnClickListenerCalled(findViewById<ImageButton>(R.id.mgm_promotion_cancel)) {
            Constants.setShowMgmPromotion(this@MainContainerActivity)
            mgmPromotionView.visibility = View.GONE
            mgmPromotionMaskView.visibility =View.GONE
        }
        InstrumentationCallbacks.setOnClickListenerCalled(mgmPromotionMaskView) {
            Constants.setShowMgmPromotion(this@MainContainerActivity)
            mgmPromotionView.visibility = View.GONE
            mgmPromotionMaskView.visibility =View.GONE
        }

        // The view model is created after the first switchPage; the INDEX branch does not use it,
        // and the tab listeners that do only run after user taps.
        mainContainerViewModel = ViewModelProvider(this).get(MainContainerViewModel::class.java)
        // The view model calls back here when it needs the phone-state permission, which leads to
        // askPermission.
        mainContainerViewModel!!.fetchData(object : MainContainerViewModel.FetchDataCallback {

            override fun askPhoneStatePermission() {
                askPermission()
            }
        })
        // Example: a count of 3 shows "3" on the cart tab; 0 hides the badge, and the offsets 40
        // and 45 move it relative to the icon.
        mainContainerViewModel!!.cartCountLiveData.observe(this) { cartCount ->
            val bgBadge = mainTabs.getOrCreateBadge(R.id.tab_cart)
            bgBadge.apply {
                verticalOffset = 40
                horizontalOffset = 45
                isVisible = cartCount != 0
                number = cartCount
            }
        }

        //處理手機螢幕下巴對應
        ViewCompat.setOnApplyWindowInsetsListener(mainTabs) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Lifts the tab bar above the system navigation bar by that bar's height.
            v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.bottom
            }
            windowInsets
        }
        val layoutWeb = findViewById<View>(R.id.frame_container)
        ViewCompat.setOnApplyWindowInsetsListener(layoutWeb) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // With the tab bar visible it already takes the bottom inset, so the frame pads only
            // when the bar is hidden; hideBottomBar requests insets again after changing the flag
            // so this runs with the new value.
            layoutWeb.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, if(isBottomBarHidden) insets.bottom else 0)
            windowInsets
        }
        // A notification tap that starts the app opens its order, as it does for a running app.
        onNewIntent(intent)
    }

    /**
     * Handles only intents whose action is NOTIFY_OPEN_ORDER and that carry tranNo; all others
     * return without effect.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent == null || intent?.action != "NOTIFY_OPEN_ORDER") {
            return
        }
        intent.extras?.apply {
            if (this.containsKey("tranNo")) {
                // toString on a missing-free key always yields text, so numeric and string order
                // numbers both reach go2Tracking as strings.
                val tranNo = this.get("tranNo").toString()
                go2Tracking(tranNo)
            }
        }
    }

    /**
     * Does nothing until a store id is saved, and also when link is null or lacks the chosen query
     * parameter.
     */
    fun handleDeeplink(link: Uri?) {
        if (UserInfoManager.getInstance().getStoreId(this@MainContainerActivity) == null) {
            return
        }
        // app-scheme and own-site links carry the target in "link", others in "url"
        var uriBuilderParameter = "url"
        if (link != null) {
            // Lowercasing with Locale.ROOT makes the scheme and host checks case-insensitive
            // without locale rules changing letters.
            if (link.toString().lowercase(Locale.ROOT).startsWith("c4qc://")) {
                uriBuilderParameter = "link"
            } else if (link.toString().lowercase(Locale.ROOT).startsWith("https://shop.example/")) {
                uriBuilderParameter = "link"
            }
            var url = link?.getQueryParameter(uriBuilderParameter)
            if (url != null) {
                // The view model turns the link into a redirect URL; a null result leaves the
                // current page unchanged.
                mainContainerViewModel?.deeplinkRedirect(uriBuilderParameter, link) { redirectUrl ->
                    if (redirectUrl != null) {
                        // Uri query decoding turns "+" into a space, so pluses are encoded first
                        // to keep values such as invite codes intact; only this parsed copy is
                        // changed, and the pages below receive redirectUrl as given.
                        val rawRedirectUrl = redirectUrl.replace("+", "%2B");
                        val rawRedirectUri = Uri.parse(rawRedirectUrl)

                        Constants.getInviteCode(rawRedirectUri)?.apply {
                            Constants.saveInviteCode(this@MainContainerActivity, this)
                        }

                        // Keys are checked in this order and the first present one wins, e.g. a
                        // URL with both product and search opens the product page; a URL with none
                        // of the keys goes to the cart page only if it starts with "http",
                        // otherwise nothing happens.
                        if (rawRedirectUri.getQueryParameter("go2home") != null) {
                            go2Index()

                        } else if (rawRedirectUri.getQueryParameter("product") != null) {
                            go2ProductWithRedirectUrl(redirectUrl)

                        } else if (rawRedirectUri.getQueryParameter("category_product") != null) {
                            go2CategoryProductsWithRedirectUrl(redirectUrl)

                        } else if (rawRedirectUri.getQueryParameter("search") != null) {
                            go2Search(redirectUrl)

                        } else if (rawRedirectUri.getQueryParameter("activity") != null) {
                            go2InappWeb(redirectUrl);

                        } else if (rawRedirectUri.getQueryParameter("mgm") != null) {
                            go2MGM();

                        } else if (rawRedirectUri.getQueryParameter("coupon_center") != null) {
                            go2Ticket();

                        } else {
                            // 處理外部連結
                            if (redirectUrl.startsWith("http")) {
                                // 開啟外部連結
                                go2Cart(redirectUrl)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the dynamic link from the launching intent through the Firebase Dynamic Links client,
     * saves it and handles it; failures are only logged.
     */
    private fun receiveFirebaseDynamicLink_org() {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener { pendingDynamicLinkData ->
                if (pendingDynamicLinkData != null) {
                    val deepLink: Uri? = pendingDynamicLinkData.link
                    deepLink?.apply {
                        UserInfoManager.getInstance().saveDeeplink(this@MainContainerActivity, deepLink.toString())
                        handleDeeplink(deepLink)
                    }
                }
            }
            .addOnFailureListener { e -> Log.e("ALVINDEBUG", "getDynamicLink:onFailure", e) }
    }

    /**
     * Runs on every onResume; the link comes from Constants, is saved for a later "checkDeeplink"
     * broadcast and is handled at once, which returns early if no store is set.
     */
    private fun receiveFirebaseDynamicLink() {
        val deepLink: Uri? = Constants.getDynamicLinkUri(this)
        deepLink?.apply {
            UserInfoManager.getInstance().saveDeeplink(this@MainContainerActivity, deepLink.toString())
            handleDeeplink(deepLink)
        }
    }

    /**
     * With the permission already granted the notification token is fetched directly; otherwise a
     * request is made, and the token fetch is left to the view model's result handling.
     */
    private fun askPermission() {
        if (!checkPermission()) {
            requestPermission()
        } else {
            mainContainerViewModel?.fetchNotifyToken()
        }
    }

    private fun checkPermission(): Boolean {
        val result: Int = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // Below API 26 no request is made, so askPermission does nothing further on those versions
        // when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRECISE_PHONE_STATE), MainContainerViewModel.PERMISSION_ID
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered in onPause, so broadcasts only arrive while
        // this screen is in the foreground. RECEIVER_NOT_EXPORTED limits senders to this app. A
        // receiver kept through the in-app web screen's pause is not registered a second time.
        if (isReceiverKept) {
            isReceiverKept = false
        } else {
            ContextCompat.registerReceiver(this, mBroadcastReceiver, IntentFilter("com.qcommerce.global.broadcast"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Checked after registration so any page switch it triggers happens with the receiver in
        // place.
        receiveFirebaseDynamicLink()
    }
    /**
     * Setting isInappWeb before starting the activity makes the onPause that follows keep the
     * broadcast receiver registered.
     */
    fun go2InappWeb(url: String?) {
        isInappWeb = true
        val intent = Intent(this, InappWebActivity::class.java)
        intent.putExtra("openUrl", url)
        startActivity(intent)
    }
    /**
     * Same as go2InappWeb but passes a content asset id instead of a URL.
     */
    fun go2InappWebWithContentAssetId(contentassetId: String?) {
        isInappWeb = true
        val intent = Intent(this, InappWebActivity::class.java)
        intent.putExtra("contentassetId", contentassetId)
        startActivity(intent)
    }
    fun go2Ticket() {
        goCouponCenter()
    }
    fun go2Index() {
        switchPage(FragmentType.INDEX)
    }
    /**
     * A null url clears any redirect left on the category fragment from an earlier switch.
     */
    fun go2Category(url: String? = null) {
        switchPage(FragmentType.CATEGORY, url)
    }
    fun go2CategoryProducts(cateId: String) {
        switchPage(FragmentType.CATEGORY_PRODUCTS, cateId)
    }
    /**
     * withQuery true makes switchPage store url as the fragment's redirectUrl instead of using it
     * as a category id.
     */
    fun go2CategoryProductsWithRedirectUrl(url: String) {
        switchPage(FragmentType.CATEGORY_PRODUCTS, url, true)
    }
    /**
     * Also the fallback target for resolved deep links that match no known key.
     */
    fun go2Cart(redirectUrl: String?) {
        switchPage(FragmentType.CART, redirectUrl)
    }
    fun go2Order() {
        switchPage(FragmentType.ORDER)
    }

    fun goCouponCenter() {
        switchPage(FragmentType.COUPON_CENTER)
    }

    fun goMyCoupon() {
        switchPage(FragmentType.MY_COUPON)
    }
    fun go2Receiver() {
        switchPage(FragmentType.RECEIVER)
    }
    fun go2TaxId() {
        switchPage(FragmentType.TAXID)
    }
    fun go2Member() {
        switchPage(FragmentType.MEMBER)
    }
    fun go2Delect() {
        switchPage(FragmentType.DELECT_ACCOUNT)
    }
    fun go2MyRecipe() {
        switchPage(FragmentType.MY_RECIPE)
    }
    fun go2MemberMaintain() {
        switchPage(FragmentType.MEMBER_MAINTAIN)
    }
    fun go2Store() {
        switchPage(FragmentType.STORE)
    }
    fun go2Search(redirectUrl: String?) {
        switchPage(FragmentType.SEARCH, redirectUrl)
    }
    fun go2Recipe(redirectUrl: String?) {
        switchPage(FragmentType.RECIPE, redirectUrl)
    }
    fun go2MGMGuide(redirectUrl: String?) {
        switchPage(FragmentType.MGM_GUIDE, redirectUrl)
    }

    /**
     * query_source is always "list"; withQuery is passed on to the tracking fragment.
     */
    fun go2Tracking(orderNo: String, withQuery: Boolean = false, isNewOrder: Boolean = false) {
        var p = mutableMapOf<String, String>();
        p["orderNo"] = orderNo;
        p["query_source"] = "list";

        switchPage(FragmentType.TRACKING, p, withQuery)
    }
    fun go2Refund() {
        switchPage(FragmentType.REFUND)
    }
    /**
     * Without withQuery the string is used as the product number rather than a redirect URL.
     */
    fun go2Product(productNumber: String) {
        switchPage(FragmentType.PRODUCT, productNumber)
    }
    fun go2ProductWithRedirectUrl(url: String) {
        switchPage(FragmentType.PRODUCT, url, true)
    }

    /**
     * Finishing this screen keeps Back on the login page from returning to it.
     */
    fun go2Login() {
        startActivity(Intent(this, LoginActivity::class.java), null)
        finish()
    }

    fun go2MGM() {
        switchPage(FragmentType.MGM)
    }

    fun getIndexFragment(): IndexFragment {
        return indexFragment
    }
    /**
     * One value per page switchPage can show; MY_RECIPE, MGM and MGM_GUIDE map to the recipe,
     * invite and guide fragments.
     */
    enum class FragmentType {
        INDEX,
        CATEGORY,
        CATEGORY_PRODUCTS,
        CART,
        ORDER,
        MY_COUPON,
        COUPON_CENTER,
        MEMBER,
        MEMBER_MAINTAIN,
        STORE,
        SEARCH,
        TRACKING,
        REFUND,
        PRODUCT,
        RECEIVER,
        TAXID,
        DELECT_ACCOUNT,
        RECIPE,
        MY_RECIPE, MGM, MGM_GUIDE
    }
    /**
     * The type of paramters must suit the page: a String or null for the URL-taking pages and the
     * String map from go2Tracking for TRACKING; another type makes the cast throw. Every branch
     * calls hideBottomBar, and only INDEX shows the tab bar.
     */
    private fun switchPage(type: FragmentType, paramters: Any? = null, withQuery: Boolean = false) {
        when (type) {
            FragmentType.INDEX -> {
                changeFragment(indexFragment, "INDEX")
                hideBottomBar(false)
            }
            FragmentType.CATEGORY -> {
                // Null resets the redirect, so a plain category tab tap does not reuse a link from
                // a past deep link.
                if (paramters != null) {
                    categoryFragment.redirectUrl = paramters  as String
                } else {
                    categoryFragment.redirectUrl = null
                }

                changeFragment(categoryFragment, "CATEGORY")
                hideBottomBar(true)
            }
            FragmentType.CART -> {
                if (paramters != null) {
                    cartFragment.redirectUrl = paramters  as String
                } else {
                    cartFragment.redirectUrl = null
                }

                changeFragment(cartFragment, "CART")
                hideBottomBar(true)
            }
            FragmentType.ORDER -> {
                changeFragment(userOrderFragment, "ORDER")
                hideBottomBar(true)
            }
            FragmentType.COUPON_CENTER -> {
                changeFragment(couponCenterFragment, "COUPON_CENTER")
                hideBottomBar(true)
            }
            FragmentType.MY_COUPON -> {
                changeFragment(myCouponFragment, "MY_COUPON")
                hideBottomBar(true)
            }
            FragmentType.MEMBER -> {
                changeFragment(memberFragment, "MEMBER")
                hideBottomBar(true)
            }
            FragmentType.MEMBER_MAINTAIN -> {
                changeFragment(memberMaintainFragment, "MEMBER_MAINTAIN")
                hideBottomBar(true)
            }
            FragmentType.STORE -> {
                changeFragment(storeFragment, "STORE")
                hideBottomBar(true)
            }
            FragmentType.SEARCH -> {
                if (paramters != null) {
                    searchFragment.redirectUrl = paramters  as String
                } else {
                    searchFragment.redirectUrl = null
                }

                changeFragment(searchFragment, "SEARCH")
                hideBottomBar(true)
            }
            // The order number and query source are set only when present in the map, so an absent
            // key leaves the fragment's earlier value.
            FragmentType.TRACKING -> {

                (paramters as MutableMap<String, String>).apply {
                    if (this.get("orderNo") != null) {
                        trackingFragment.setOrderNo(this.get("orderNo") as String)
                    }
                    if (this.get("query_source") != null) {
                        trackingFragment.setQuerySource(this.get("query_source") as String)
                    }
                }
                trackingFragment.setQuery(withQuery)
                changeFragment(trackingFragment, "TRACKING")
                hideBottomBar(true)
            }
            FragmentType.REFUND -> {
                changeFragment(refundFragment, "REFUND")
                hideBottomBar(true)
            }
            // With withQuery the value is a redirect URL; without it the value's text is taken as
            // the category id, with null becoming an empty id.
            FragmentType.CATEGORY_PRODUCTS -> {
                if (withQuery) {
                    if (paramters != null) {
                        categoryProductFragment.redirectUrl = paramters  as String
                    } else {
                        categoryProductFragment.redirectUrl = null
                        categoryProductFragment.setCategoryId(paramters?.toString() ?: "")
                    }
                } else {
                    categoryProductFragment.setCategoryId(paramters?.toString() ?: "")
                }

                changeFragment(categoryProductFragment, "CATEGORY_PRODUCT")
                hideBottomBar(true)
            }
            // Same rule as CATEGORY_PRODUCTS: withQuery means a redirect URL, otherwise the value
            // is a product number.
            FragmentType.PRODUCT -> {
                if (withQuery) {
                    if (paramters != null) {
                        productFragment.redirectUrl = paramters  as String
                    } else {
                        productFragment.redirectUrl = null
                        productFragment.setProductNo(paramters?.toString() ?: "")
                    }


                } else {
                    productFragment.setProductNo(paramters?.toString() ?: "")
                }
                changeFragment(productFragment, "PRODUCT")
                hideBottomBar(true)
            }
            FragmentType.RECEIVER -> {

                // A value of "TB" picks the V2 receiver page and any other non-null value the
                // first one; with null no fragment is switched in, though the bar is still hidden.
                var tbGoogleSwitch = indexFragment.getTbGoogleSwitch()
                if(tbGoogleSwitch != null){
                    if(tbGoogleSwitch == "TB"){
                        changeFragment(receiverFragmentV2, "RECEIVER")
                    }else{
                        changeFragment(receiverFragment, "RECEIVER")
                    }
                }
                hideBottomBar(true)
            }
            FragmentType.TAXID -> {
                changeFragment(taxidFragment, "TAXID")
                hideBottomBar(true)
            }
            FragmentType.DELECT_ACCOUNT -> {
                changeFragment(delectFragment, "DELECT_ACCOUNT")
                hideBottomBar(true)
            }
            FragmentType.RECIPE -> {
                // A null parameter clears the redirect, which is what separates RECIPE from
                // MY_RECIPE below.
                recipeFragment.redirectUrl = paramters as String?
                changeFragment(recipeFragment, "RECIPE")
                hideBottomBar(true)
            }
            FragmentType.MY_RECIPE -> {
                // MY_RECIPE and RECIPE share one fragment and tag. Only the preset redirectUrl
                // tells them apart, and RECIPE sets it from its parameter (null for the default).
                recipeFragment.redirectUrl = "https://shop.example/smart-recipe/my-recipe"
                changeFragment(recipeFragment, "RECIPE")
                hideBottomBar(true)
            }
            // MGM shows the invite fragment under the tag "INVITE".
            FragmentType.MGM -> {
                changeFragment(inviteFragment, "INVITE")
                hideBottomBar(true)
            }
            FragmentType.MGM_GUIDE -> {
                // The guide fragment receives the parameter as its redirectUrl, null included.
                guideFragment.redirectUrl = paramters as String?
                changeFragment(guideFragment, "GUIDE")
                hideBottomBar(true)
            }
        }
    }
    fun hideBottomBar(hidden: Boolean) {
        // Repeated calls with the same state return here without touching constraints or promotion
        // views. The flag starts true, so the first switch to INDEX from onCreate goes on and
        // shows the promotion when Constants allows it.
        if (isBottomBarHidden == hidden) return
        isBottomBarHidden = hidden

        // The promotion shows only when the bar is being shown and Constants allows it; hiding the
        // bar always hides the promotion.
        if (!hidden && Constants.isShowMgmPromotion(this@MainContainerActivity) == true) {
            mgmPromotionView.visibility = View.VISIBLE
            mgmPromotionMaskView.visibility = View.VISIBLE
        } else {
            mgmPromotionView.visibility = View.GONE
            mgmPromotionMaskView.visibility = View.GONE
        }

        // The views are looked up on each call rather than held, since this runs only when the
        // state changes.
        val frameMainContainer = findViewById<ConstraintLayout>(R.id.frame_main_container)
        val tabs = findViewById<View>(R.id.tabs)

        val constraintSet = ConstraintSet()
        constraintSet.clone(frameMainContainer)

        // The old bottom link is cleared first so the frame has exactly one bottom constraint, to
        // the parent when hidden or to the top of the tabs when shown.
        constraintSet.clear(R.id.frame_container, ConstraintSet.BOTTOM)

        if (hidden) {
            constraintSet.connect(R.id.frame_container, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        } else {
            constraintSet.connect(R.id.frame_container, ConstraintSet.BOTTOM, R.id.tabs, ConstraintSet.TOP)
        }
        // Constraints are applied before the tabs change visibility, and insets are requested last
        // so the frame's listener recomputes its bottom padding with the updated
        // isBottomBarHidden.
        constraintSet.applyTo(frameMainContainer)
        tabs.visibility = if (hidden) View.GONE else View.VISIBLE
        ViewCompat.requestApplyInsets(frameMainContainer)
    }

    /**
     * Moves the tab bar with margins instead of constraints: a bottom margin of minus the bar's
     * height, e.g. -56 for a 56-pixel bar, pushes it below the screen edge. The promotion is set
     * from Constants first and then forced hidden when the bar hides.
     */
    fun hideBottomBar_org(hidden: Boolean) {
        mainTabs.apply {
            (this.layoutParams as ConstraintLayout.LayoutParams).apply {
                if (Constants.isShowMgmPromotion(this@MainContainerActivity) == true) {
                    mgmPromotionView.visibility = View.VISIBLE
                    mgmPromotionMaskView.visibility = View.VISIBLE
                } else {
                    mgmPromotionView.visibility = View.GONE
                    mgmPromotionMaskView.visibility = View.GONE
                }
                if (hidden) {
                    setMargins(
                        0, 0, 0, mainTabs.height * -1
                    )
                    mgmPromotionView.visibility = View.GONE
                    mgmPromotionMaskView.visibility =View.GONE
                } else {
                    setMargins(
                        0, 0, 0, 0
                    )
                }

            }
        }
    }

    /**
     * Safe to call from any thread, since the work is posted to the UI thread.
     */
    fun progressOn(withClose: Boolean = false) {
        runOnUiThread {
            // Cancels a pending delayed dismissal so a quick progressOff then progressOn keeps the
            // dialog on screen.
            mHandlerProgressOff.removeCallbacks(runProgressOff)
            // The dialog is built once, cannot be cancelled by Back or outside taps, and has a
            // transparent window background.
            if (progressDialog == null) {
                progressDialog = Dialog(this)
                progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog!!.setCancelable(false)
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setContentView(R.layout.layout_progress)

            }
            var txtClose = progressDialog!!.findViewById<TextView>(R.id.txt_close)
            // The click listener is set again on every call; closing dismisses the dialog and
            // returns to the index page.
            InstrumentationCallbacks.setOnClickListenerCalled(txtClose) {
                progressDialog!!.dismiss()
                go2Index()
            }
            // INVISIBLE rather than GONE keeps the close text's space in the layout when it is not
            // offered.
            txtClose.visibility = if (withClose) { View.VISIBLE } else { View.INVISIBLE }

            progressDialog!!.show()
        }
    }

    fun progressOff() {
        // The delay comes from Constants; a later progressOn removes this callback before it runs.
        mHandlerProgressOff.postDelayed(runProgressOff, Constants.DELAY_PROGRESSOFF_SECOND)
    }

    /**
     * Dismisses at once without cancelling a delayed dismissal already posted by progressOff.
     */
    fun progressOffImmediate() {
        runOnUiThread {
            progressDialog?.takeIf { it.isShowing }?.dismiss()
        }
    }

    /**
     * Skips dismissal once the activity is finishing or destroyed, when the delayed callback may
     * still fire.
     */
    fun handleProgressOff() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                if (progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
            }
        }
    }

    /**
     * An alert with a coupon's description.
     */
    fun customTicketDetailAlertOn(message: String, showCancel: Boolean, confirm: (() -> Unit)?, cancel: (() -> Unit)?) {
        showAlert(R.layout.dialog_ticket_detail, message, showCancel, confirm, cancel)
    }

    /**
     * The count goes to the view model, whose live data updates the badge through the observer set
     * in onCreate.
     */
    fun updateBottomBadge(cartCount: Int) {
        mainContainerViewModel?.updateCartCount(cartCount)
    }
    /**
     * isPlus picks whether the view model raises or lowers the count.
     */
    fun updateBottomBadgeByType(isPlus: Boolean) {
        mainContainerViewModel?.updateCartCountByType(isPlus)

    }

    /**
     * The view model checks which request finished and acts on the result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mainContainerViewModel?.checkResultPermissions(this, requestCode, permissions, grantResults)
    }

    fun activityPageAction(b: Bundle) {
        // The page switch is posted 100 ms later on the main looper rather than run inside the
        // broadcast callback.
        Handler(mainLooper).postDelayed({
            var url = ""
            // A missing type becomes an empty string and matches no branch; a missing url becomes
            // an empty string passed to the page.
            when (b.get("type")?.toString() ?: "") {
                "go2Search" -> {
                    url = b.get("url")?.toString() ?: ""
                    go2Search(url)
                }
                "go2Ticket" -> {
                    go2Ticket()
                }
                "go2PDP" -> {
                    url = b.get("url")?.toString() ?: ""
                    go2ProductWithRedirectUrl(url)
                }
                "go2PLP" -> {
                    url = b.get("url")?.toString() ?: ""
                    go2CategoryProductsWithRedirectUrl(url)
                }
                "go2Home" -> {
                    go2Index()
                }
                "go2MgmInapp" -> {
                    go2MGM()
                }
            }

        }, 100)
    }

    /**
     * While the in-app web screen covers this one the receiver stays registered and isReceiverKept
     * tells onResume not to register it again.
     */
    override fun onPause() {
        super.onPause()
        if (isInappWeb){
            isInappWeb = false
            isReceiverKept = true
            return
        }
        // Balances the registration made in onResume, so broadcasts stop while this screen is in
        // the background.
        unregisterReceiver(mBroadcastReceiver)
    }

    /**
     * Removing the pending callback stops a delayed dismissal running on a destroyed activity, and
     * clearing the field lets the dialog be collected.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView setup started by initial in onCreate.
        WebViewManager.release(this)
        mHandlerProgressOff.removeCallbacks(runProgressOff)
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * On confirm the stored login is cleared before the login screen opens, and this screen
     * finishes so Back does not lead back here.
     */
    private fun reLoginAlert() {
        runOnUiThread {
            customAlertOn("請重新進行登入", false, {
                UserInfoManager.getInstance().logout(this@MainContainerActivity)
                val intent = Intent(this@MainContainerActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }, null)
        }
    }

    // TIRAMISU(SDK33)要求通知權限
    fun askNotifyPermissionOnSDK33(){
        // Below API 33 the notification permission needs no runtime request; on 33 and above a
        // request is made only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            if (permission == PackageManager.PERMISSION_GRANTED) return

            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_ID)
        }
    }
}
