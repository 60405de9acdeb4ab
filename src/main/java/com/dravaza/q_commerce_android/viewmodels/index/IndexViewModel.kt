/*
 * Loads and holds the data for the app's home screen. fetchData calls the info API with the saved
 * dispatch address and publishes store, cart and status values into LiveData. It then either
 * builds dispatch data and runs itself again, or loads the home page, shipping orders, tickets and
 * arrival time. Progress and results reach the screen through IndexGetDataCallback.finished with
 * an INDEX_CALLBACK_ code, so fetchData must set that callback before its responses arrive.
 * Dispatch data is a JSON string kept by UserInfoManager and parsed into a Map each time it is
 * used. Home sections come from a local cache, or else from two parallel calls merged in
 * tempHomeModel.
 */
package com.dravaza.q_commerce_android.viewmodels.index

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.dravaza.q_commerce_android.models.index.ChkDistanceModel
import com.dravaza.q_commerce_android.models.index.ChkDistanceModelData
import com.dravaza.q_commerce_android.models.index.EstimatedFastestArrivalTimeModel
import com.dravaza.q_commerce_android.models.index.InfoModel
import com.dravaza.q_commerce_android.models.index.NearbyShopInfoRow
import com.dravaza.q_commerce_android.models.index.ProductCount
import com.dravaza.q_commerce_android.models.index.ShippingInfoModel
import com.dravaza.q_commerce_android.models.index.ShippingInfoRowData
import com.dravaza.q_commerce_android.models.index.StoreInfo
import com.dravaza.q_commerce_android.models.index.TicketData
import com.dravaza.q_commerce_android.models.index.TicketModel
import com.dravaza.q_commerce_android.models.member.MemberData
import com.dravaza.q_commerce_android.models.sample.index.BannerRow
import com.dravaza.q_commerce_android.models.sample.index.CategoryRow
import com.dravaza.q_commerce_android.models.sample.index.CouponPomotionRow
import com.dravaza.q_commerce_android.models.sample.index.FrequentlyPurchasedRow
import com.dravaza.q_commerce_android.models.sample.index.HomeModel
import com.dravaza.q_commerce_android.models.sample.index.PopCategoriesRow
import com.dravaza.q_commerce_android.utils.localstorage.GHWLocalstorage
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import com.dravaza.q_commerce_android.views.components.product.ProductItemView
import java.math.BigDecimal
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IndexViewModel(application:Application): BaseViewModel(application) {
    /**
     * Values for the state argument of IndexGetDataCallback.finished, numbered 1 to 9 so the
     * screen's handler can tell them apart.
     */
    companion object {
        const val INDEX_CALLBACK_GOSTORE = 1
        const val INDEX_CALLBACK_UPDATEPAGE = 2
        const val INDEX_CALLBACK_FAILED = 3
        const val INDEX_CALLBACK_PROGRESSON = 4
        const val INDEX_CALLBACK_CHECKDEEPLINK = 5
        const val INDEX_CALLBACK_PROGRESSOFF = 6
        const val INDEX_CALLBACK_EXCLUDEZIP = 7
        const val INDEX_CALLBACK_MAPPINGADDRESS = 8

        const val INDEX_CALLBACK_APICALLBACK = 9
    }

    /**
     * Replaced on every fetchData call and read by all later responses, so a late reply to an
     * earlier call reports to the newest callback.
     */
    var mCallback : IndexGetDataCallback? = null
    /**
     * Created on first use through the lazy delegate, which is built from the application.
     */
    private val qCommerceApi by lazy(QCommerceApiInitializer(application))
    /**
     * Set to true at the start of fetchData. While it is true, updateLocation no longer calls
     * needUpdate.
     */
    var isFetchData = false
    /**
     * Reset by getHome and set after the first home half calls onChangeDeliveryType, so each
     * network home load sends the delivery type once.
     */
    var askChangeDeliveryApiOnHome = false
    /**
     * The state is one of the INDEX_CALLBACK_ codes. The message carries a failure reason or a
     * deep link. Every call in this class passes null as data.
     */
    fun interface IndexGetDataCallback {
        fun finished(state : Int,  message:String?, data:Any?)
    }

    fun interface IndexUpdateCallback {
        fun needUpdate()
    }

    /**
     * The given location is saved first. When isDenide is true, the fixed default is saved after
     * it, so the default wins even if a location was passed. needUpdate is called only while no
     * fetchData has started.
     */
    fun updateLocation(location: Location?, callback:IndexUpdateCallback?, isDenide:Boolean = false) {
        location?.let{
            UserInfoManager.getInstance().saveCurrentLocation(getApplication(),it)
        }
        // Location permission denied: fall back to a fixed default location
        if(isDenide) {
            val loc = Location("QCommerceProvider")
            loc.latitude = 25.04
            loc.longitude = 121.51
            UserInfoManager.getInstance().saveCurrentLocation(getApplication(),loc)
        }
        if(callback != null && !isFetchData) {
            callback.needUpdate()
        }
    }

    /**
     * Home page sections, each filled either from the home cache or from the homeOne or homeTwo
     * response.
     */
    val bannerArrLiveData = MutableLiveData<List<BannerRow>?>()
    val categoryArrLiveData = MutableLiveData<List<CategoryRow>?>()
    val promotionArrLiveData = MutableLiveData<List<FrequentlyPurchasedRow>?>()
    val discountArrLiveData = MutableLiveData<List<CouponPomotionRow>?>()
    val categoryListArrLiveData = MutableLiveData<List<PopCategoriesRow>?>()

    /**
     * Rows from the shipping info API, set only when the response carries rows.
     */
    val orderArrLiveData = MutableLiveData<List<ShippingInfoRowData>>()
    val ticketArrLiveData = MutableLiveData<List<TicketData>>()

    val storeArrLiveData = MutableLiveData<List<NearbyShopInfoRow>?>()
    val storeInfo = MutableLiveData<StoreInfo>()

    /**
     * The last arrival-time response with code "200". While it is null, every successful info
     * response requests the arrival time again.
     */
    var estimatedModel: EstimatedFastestArrivalTimeModel? = null
    val cartProductLiveData = MutableLiveData<List<ProductCount>>()

    /**
     * Holds two keys, storeName and address, read from dispatch data or from the info response's
     * recommendation.
     */
    val currentStoreAndAddress = MutableLiveData<Map<String,String>>()

    /**
     * Republishes the store and address from saved dispatch data, then clears the home cache so
     * the next getHome goes to the network.
     */
    fun refreshIndex() {
        val dispatchDataString =
            UserInfoManager.getInstance().getDispatchData(getApplication(),false)
        if(dispatchDataString != null) {
            val gson = Gson()
            val dispatchMap = gson.fromJson(dispatchDataString, Map::class.java)
            currentStoreAndAddress.value = mapOf(
                "storeName" to dispatchMap["storeName"].toString(),
                "address" to dispatchMap["receiverAddress"].toString()
            )
        }
        GHWLocalstorage.getInstance().clearHomePageCache(getApplication())
    }
    /**
     * onlyInfo skips the home page load. passLocationData chooses whether the info API is told to
     * use the location; it is forced off when no dispatch data exists.
     */
    fun fetchData(callback:IndexGetDataCallback?, onlyInfo:Boolean = false, passLocationData:Boolean = true) {
        mCallback = callback
        val dispatchDataString =
            UserInfoManager.getInstance().getDispatchData(getApplication(),false)
        UserInfoManager.getInstance().getCurrentLocation(getApplication())
        isFetchData = true
        detechStoreAndLocation()

        if(dispatchDataString != null) {
            val gson = Gson()
            val dispatchMap = gson.fromJson(dispatchDataString, Map::class.java)
            if(dispatchMap.containsKey("shippingModel")) {
                // The delivery type is taken from the saved shippingModel before the request, so
                // the toggle starts from the stored value.
                deliveryTypeLiveData.value = dispatchMap["shippingModel"].toString()
            }
        }
        mCallback?.finished(INDEX_CALLBACK_PROGRESSON,null,null)
        // For example, on first launch with no dispatch data, the address is null and "false" is
        // sent, even though passLocationData defaults to true.
        var passLocationStr = passLocationData.toString()
        val address = dispatchDataString?.let {
            val gson = Gson()
            val dispatchMap = gson.fromJson(it, Map::class.java)
            val receiverAddressData = dispatchMap["receiverAddress"].toString()
            // Only the rerun from dispatchDataHandle passes false, so the distance check runs
            // after new dispatch data has been built.
            if(!passLocationData) {
                recommandAddress(receiverAddressData)
            }
            receiverAddressData
        } ?: run {
            passLocationStr = "false"
            null
        }
        // Retrofit on Android delivers enqueue callbacks on the main thread, which lets these
        // handlers set LiveData values directly.
        qCommerceApi.infoAPI(address, passLocationStr).enqueue(object : Callback<InfoModel> {
            override fun onResponse(call: Call<InfoModel>, response: Response<InfoModel>) {
                val responseCallback : InfoModel? = response.body()
                if (responseCallback != null) {
                    // This is sent for any non-null body, before the code check, so the screen
                    // hears about every reply. A null body or a network failure goes to onFailure.
                    mCallback?.finished(INDEX_CALLBACK_APICALLBACK,null,null)
                    // The code is compared as a string. Any value other than "200" ends the
                    // progress and reports FAILED with the server reason, ending this response.
                    if (responseCallback.code != "200") {
                        Log.e(TAG,responseCallback.reason)
                        mCallback?.finished(INDEX_CALLBACK_PROGRESSOFF,null,null)
                        mCallback?.finished(INDEX_CALLBACK_FAILED,responseCallback.reason,null)
                        return
                    }
                    val gson = Gson()
                    // The info response fills the store list, cart, store info, store status and
                    // switch before any dispatch handling.
                    storeArrLiveData.value = responseCallback.data.nearbyShopInfo.rows
                    cartProductLiveData.value = responseCallback.data.cart.productCount
                    cartCountLiveData.value = responseCallback.data.cart.count
                    storeInfo.value = responseCallback.data.storeInfo
                    storeStatus.value = responseCallback.data.storeStatus
                    tbGoogleSwitch.value = responseCallback.data.tbGoogleSwitch

                    // The cart's bonus threshold and ratio are saved as a JSON object with two
                    // keys through saveBonus.
                    var bonus = mutableMapOf<String, String>()
                    bonus.putAll(mapOf(
                        "bonusThreshold" to responseCallback.data.cart.bonusThreshold.toString(),
                        "clpeRatio" to responseCallback.data.cart.clpeRatio.toString()
                    ))
                    val bonusString = gson.toJson(bonus)
                    UserInfoManager.getInstance().saveBonus(getApplication(),bonusString)

                    // True means new dispatch data was saved and fetchData was started again. This
                    // response then stops without PROGRESSOFF, which the nested call sends itself.
                    if(dispatchDataHandle(responseCallback)) {
                        return
                    }
                    mCallback?.finished(INDEX_CALLBACK_PROGRESSOFF,null,null)
                    // With onlyInfo, the current delivery type is sent again without toggling,
                    // because fromFetch is true.
                    if(onlyInfo) {
                        onChangeDeliveryType(null, true)
                        mCallback?.finished(INDEX_CALLBACK_UPDATEPAGE,null,null)
                    }else {
                        getHome()
                    }
                    fetchShippingInfo()
                    fetchTicket()
                    // The rerun from dispatchDataHandle passes "false", so it always refreshes the
                    // arrival time. Otherwise the time is fetched only until one response has
                    // succeeded.
                    if(passLocationStr == "false" || estimatedModel == null) {
                        fetchEstimatedArrivalTime()
                    }
                    // Nearby stores are requested only when the location was passed and dispatch
                    // data has both keys. toInt throws if the stored shippingModel is not an
                    // integer.
                    if(passLocationStr == "true") {
                        if(dispatchDataString != null) {
                            dispatchDataString.let {
                                val gson = Gson()
                                val dispatchMap = gson.fromJson(it, Map::class.java)

                                if (dispatchMap.containsKey("shippingModel") && dispatchMap.containsKey(
                                        "receiverAddress"
                                    )
                                ) {
                                    this@IndexViewModel.fetchNearByStores(
                                        dispatchMap["receiverAddress"].toString(),
                                        dispatchMap["shippingModel"].toString().toInt(),
                                        NearestStoreUpdater(this@IndexViewModel)
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // A reply with no body, such as an error status, goes through onFailure with
                    // its status. For example, a 500 gives "HTTP 500".
                    onFailure(call, Throwable("HTTP " + response.code()))
                }
            }

            // The screen gets three events in order: APICALLBACK, PROGRESSOFF, then FAILED with a
            // fixed message instead of the error text.
            override fun onFailure(call: Call<InfoModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
                mCallback?.finished(INDEX_CALLBACK_APICALLBACK,null,null)
                mCallback?.finished(INDEX_CALLBACK_PROGRESSOFF,null,null)
                mCallback?.finished(INDEX_CALLBACK_FAILED,"系統異常，請稍後再試",null)
            }
        })
    }
    /**
     * Failures are only logged. orderArrLiveData changes only when data, shippingInfo and rows are
     * all non-null; otherwise the previous list stays.
     */
    fun fetchShippingInfo() {
        qCommerceApi.shippingInfoAPI().enqueue(object : Callback<ShippingInfoModel> {
            override fun onResponse(call: Call<ShippingInfoModel>, response: Response<ShippingInfoModel>) {
                val responseCallback : ShippingInfoModel? = response.body()
                if (responseCallback != null) {
                    if (responseCallback.code != "200") {
                        Log.e(TAG,responseCallback.reason)
                        return
                    }
                    responseCallback.data?.let { responseData ->
                        responseData.shippingInfo?.let {
                            it.rows?.let { rows -> orderArrLiveData.value = rows }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ShippingInfoModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }
    /**
     * Like fetchShippingInfo, this is silent on failure. ticketArrLiveData is set to the whole
     * data list whenever data is non-null.
     */
    fun fetchTicket() {
        qCommerceApi.ticketAPI().enqueue(object : Callback<TicketModel> {
            override fun onResponse(call: Call<TicketModel>, response: Response<TicketModel>) {
                val responseCallback : TicketModel? = response.body()
                if (responseCallback != null) {
                    if (responseCallback.code != "200") {
                        Log.e(TAG,responseCallback.reason)
                        return
                    }
                    Log.e(TAG,responseCallback.data.toString())
                    responseCallback.data?.let { responseData ->
                        responseData.let {
                            ticketArrLiveData.value = it
                        }
                    }
                }
            }

            override fun onFailure(call: Call<TicketModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }
    /**
     * Missing store and customer IDs are sent as empty strings. The location falls back from the
     * current one to the query location, and if both are null, latitude and longitude are sent as
     * null.
     */
    fun fetchEstimatedArrivalTime() {
        var storeIdData : String = UserInfoManager.getInstance().getStoreId(getApplication()) ?: ""
        var customerIdData : String = UserInfoManager.getInstance().getCustomerId(getApplication()) ?: ""
        val address = UserInfoManager.getInstance().getAddress(getApplication()) ?: ""
        var locationData : Location? = UserInfoManager.getInstance().getCurrentLocation(getApplication())
        if(locationData == null) {
            locationData = UserInfoManager.getInstance().getQueryLocation(getApplication())
        }

        var longitud : String? = locationData?.longitude?.toString()
        var latitude : String? = locationData?.latitude?.toString()

        qCommerceApi.estimatedFastestArrivalTimeAPI(storeIdData, customerIdData, latitude,longitud, address).enqueue(object : Callback<EstimatedFastestArrivalTimeModel> {
            override fun onResponse(call: Call<EstimatedFastestArrivalTimeModel>, response: Response<EstimatedFastestArrivalTimeModel>) {
                val responseCallback : EstimatedFastestArrivalTimeModel? = response.body()
                if (responseCallback != null) {
                    if (responseCallback.code != "200") {
                        Log.e(TAG,responseCallback.reason)
                        return
                    }
                    responseCallback.data?.let { responseData ->
                        responseData.estimated_fastest_arrival_time.let {
                            if (it != null) {
                                val startTime = it
                                // The range is the returned value to that value plus 15. For
                                // example, 30 gives "30-45".
                                val endTime = it.let { start -> start + 15 }
                                timeRange.value = "$startTime-$endTime"
                            }
                        }
                    }
                    // This is stored even when data or the time is null, so any response with code
                    // "200" stops repeated requests from fetchData.
                    estimatedModel = responseCallback
                }
            }

            override fun onFailure(call: Call<EstimatedFastestArrivalTimeModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }
    /**
     * Holds "start-end" text built by fetchEstimatedArrivalTime, and is set only when the API
     * returns a time.
     */
    val timeRange = MutableLiveData<String>()
    /**
     * Returns the count of the first cart entry whose productNo matches, or 0 when the cart is not
     * loaded, nothing matches or the count is null.
     */
    fun getProductQty(productNumber:String) :Int {
        cartProductLiveData.value?.let {
            it.filter { it.productNo == productNumber.toString()  }.firstOrNull()?.let {
                return it.count ?: 0
            }
        }
        return 0
    }

    /**
     * Returns true only when no dispatch data was saved. In that case it builds dispatch data from
     * the info response, saves it and reruns fetchData with passLocationData false. With existing
     * dispatch data it returns false after sending GOSTORE, or after publishing the store and
     * address and any deep link.
     */
    private fun dispatchDataHandle(responseData:InfoModel):Boolean {
        val gson = Gson()
        val memberDataString = UserInfoManager.getInstance().getMemberData(getApplication(),false)
        // A latitude of 0.0 is treated as having no query location, so the saved current location
        // is left alone.
        if(responseData.data.nearbyShopInfo.query.latitude != 0.0f) {
            val locationData = Location("QCommerceProvider")
            locationData.latitude = responseData.data.nearbyShopInfo.query.latitude.toDouble()
            locationData.longitude = responseData.data.nearbyShopInfo.query.longitude.toDouble()
            UserInfoManager.getInstance().saveCurrentLocation(getApplication(),locationData)
        }

        val dispatchDataString =
            UserInfoManager.getInstance().getDispatchData(getApplication(),false)
        val dispatchMap = mutableMapOf<String, String>()
        dispatchDataString?.let {
            val gson = Gson()
            val dispatchMapDispatch = gson.fromJson(it, Map::class.java)
            // With no store chosen, the screen is sent GOSTORE, and false lets fetchData carry on
            // loading the page.
            if(dispatchMapDispatch["storeId"].toString().isEmpty()) {
                mCallback?.finished(INDEX_CALLBACK_GOSTORE,null,null)
                return false
            }else {
                currentStoreAndAddress.value = mapOf(
                    "storeName" to dispatchMapDispatch["storeName"].toString(),
                    "address" to dispatchMapDispatch["receiverAddress"].toString()
                )
                // A deep link is sent only when a callback is set and one is stored. The link
                // travels as the message.
                mCallback?.let { callback: IndexGetDataCallback ->
                    UserInfoManager.getInstance().getDeeplink(getApplication())?.let { deepLink: String ->
                        callback.finished(INDEX_CALLBACK_CHECKDEEPLINK,deepLink,null)
                    }
                }
            }
        }
        if (dispatchDataString == null) {
            this.currentStoreAndAddress.value = mapOf(
                "storeName" to responseData.data.nearbyShopInfo.recommandStoreName,
                "address" to responseData.data.nearbyShopInfo.recommandReceiverAddress
            )
            // Every key is first set to a default, so the saved JSON always has the full key set
            // even when later sources are missing.
            dispatchMap.putAll(mapOf(
                "storeId" to "",
                "storeName" to "",
                "shippingDate" to "",
                "shippingPeriod" to "-1",
                "shippingTimeslot" to "",
                "fastDeliveryPeriod" to "",
                "shippingModel" to "1",
                "receiverName" to "",
                "receiverPhone" to "",
                "receiverAddress" to "",
                "receiverZip" to "",
                "receiverElevator" to "",
                "receiverReceive" to "",
                "receiverAddressRemark" to "",

                "mobile" to "",
                "skey" to "",
                "bonusThreshold" to "",
                "clpeRatio" to "",

                "addressId" to "",
                "AddressUuid" to ""
            ))
            // An absent receiver, or an absent address info, leaves these IDs as empty strings.
            var addressId: String = responseData.data.receiver?.receiverAddressId ?: ""
            var addressUuid: String = responseData.data.receiver?.receiverAddressInfo?.AddressUuid ?: ""
            dispatchMap.putAll(mapOf(
                "receiverAddress" to responseData.data.nearbyShopInfo.recommandReceiverAddress,
                "storeId" to responseData.data.nearbyShopInfo.recommandStoreId,
                "storeName" to responseData.data.nearbyShopInfo.recommandStoreName,
                "addressId" to addressId,
                "AddressUuid" to addressUuid
            ))

            // When member data is stored, its name and mobile fill the receiver fields and the
            // mobile key.
            memberDataString?.let {
                var memberData: MemberData = gson.fromJson(it, MemberData::class.java)

                dispatchMap.putAll(mapOf(
                    "receiverName" to memberData.name,
                    "receiverPhone" to memberData.mobile,

                    "mobile" to memberData.mobile
                ))
            }

            // The skey, bonus threshold and ratio replace their empty defaults only when
            // UserInfoManager has a value for them.
            var skey = UserInfoManager.getInstance().getSkey(getApplication())
            if(skey != null) {
                dispatchMap.putAll(mapOf(
                    "skey" to skey
                ))
            }

            var bonusThreshold = UserInfoManager.getInstance().getBonusThreshold(getApplication())
            if(bonusThreshold != null) {
                dispatchMap.putAll(mapOf(
                    "bonusThreshold" to bonusThreshold
                ))
            }

            var clpeRatio = UserInfoManager.getInstance().getBonusClpeRatio(getApplication())
            if(clpeRatio != null) {
                dispatchMap.putAll(mapOf(
                    "clpeRatio" to clpeRatio
                ))
            }

            // With no recommended address, the query's address and postal code are used instead,
            // overwriting the recommendation written above.
            if (responseData.data.nearbyShopInfo.recommandReceiverAddress.isNullOrEmpty()) {
                dispatchMap.putAll(mapOf(
                    "receiverAddress" to responseData.data.nearbyShopInfo.query.address,
                    "receiverZip" to responseData.data.nearbyShopInfo.query.postalCode
                ))
            }

            var updateDispatchDataString = gson.toJson(dispatchMap)
            UserInfoManager.getInstance().saveDispatchData(getApplication(),updateDispatchDataString)

            // The nested call reads the dispatch data back through getDispatchData. It relies on
            // the string just saved being returned; otherwise it would build dispatch data again.
            fetchData(mCallback, false, false)

            return true
        }
        return false
    }
    /**
     * Merge target for one network home load. The first half to arrive becomes the base object,
     * and the other half copies its sections into it.
     */
    var tempHomeModel:HomeModel? = null
    fun getHome(): Unit  {
        askChangeDeliveryApiOnHome = false
        // On a cache hit, all five sections are published and UPDATEPAGE is sent, with no network
        // call and no delivery type request.
        GHWLocalstorage.getInstance().getHomePageCache(getApplication())?.let {
            it.data.let { data ->
                bannerArrLiveData.value = data.bannerInfo.rows

                categoryArrLiveData.value = data.categoryInfo.rows

                promotionArrLiveData.value = data.userInfo.frequentlyPurchasedList.rows

                discountArrLiveData.value = data.couponPomotionInfo.rows

                categoryListArrLiveData.value = data.popCategoriesList.rows
            }
            mCallback?.finished(INDEX_CALLBACK_UPDATEPAGE,null,null)
        } ?: kotlin.run {
            val storeIdData : String = UserInfoManager.getInstance().getStoreId(getApplication()) ?: ""
            val customerIdData : String = UserInfoManager.getInstance().getCustomerId(getApplication()) ?: ""


            // Load stamp shared by both halves. Each response writes it into its own TS field, and
            // when both fields equal it, this load is complete. For example, homeOne sets oneTS to
            // T, then homeTwo sets twoTS to T, sees oneTS equal to T and saves the cache.
            var ts = System.currentTimeMillis()

            val address = UserInfoManager.getInstance().getAddress(getApplication())
            var currentLocation = UserInfoManager.getInstance().getCurrentLocation(getApplication())
            if(currentLocation == null) {
                currentLocation = UserInfoManager.getInstance().getQueryLocation(getApplication())
            }

            // Start time for apiDelay, taken just before homeOne is enqueued.
            var currentTime1 = System.currentTimeMillis()
            qCommerceApi.homeOneAPI(storeIdData).enqueue(object : Callback<HomeModel> {
                override fun onResponse(call: Call<HomeModel>, response: Response<HomeModel>) {
                    val responseCallback : HomeModel? = response.body()
                    if (responseCallback != null) {
                        if (responseCallback.code != "200") {
                            Log.e(TAG,responseCallback.reason)
                            mCallback?.finished(INDEX_CALLBACK_FAILED,responseCallback.reason,null)
                            return
                        }
                        val gson = Gson()

                        val apiDelay = System.currentTimeMillis() - currentTime1

                        val userData = UserInfoManager.getInstance().getMemberData(getApplication(),false)
                        // With no member data stored, Gson returns null for the null string, and
                        // the account becomes an empty string.
                        val userDataMap = gson.fromJson(userData, Map::class.java)
                        val mobileData = userDataMap?.get("mobile")?.toString() ?:  ""

                        // These values are sent through logBQ, including the delay in milliseconds
                        // and the whole response data as JSON.
                        val params = mapOf(
                            "device" to "android",
                            "account" to mobileData,
                            "api_name" to "Api-homepage1",
                            "api_data_name" to "all",
                            "ms" to apiDelay,
                            "log" to gson.toJson(responseCallback.data).toString()
                        )
                        Log.e("getHome", "getHome: $params")
                        qCommerceApi.logBQ(params).enqueue(HomeLogCallback())
                        // Copies four sections and the arrival time into the existing model.
                        // popCategoriesList is left alone, so the value from the second half
                        // stays.
                        tempHomeModel?.let {
                            it.data.bannerInfo = responseCallback.data.bannerInfo

                            it.data.categoryInfo = responseCallback.data.categoryInfo

                            it.data.userInfo = responseCallback.data.userInfo

                            it.data.couponPomotionInfo = responseCallback.data.couponPomotionInfo

                            it.data.estimated_fastest_arrival_time = responseCallback.data.estimated_fastest_arrival_time
                        } ?: kotlin.run {
                            tempHomeModel = responseCallback
                        }
                        // The model is non-null here because one of the two branches above has
                        // just run.
                        tempHomeModel!!.oneTS = ts
                        bannerArrLiveData.value = responseCallback.data.bannerInfo.rows

                        categoryArrLiveData.value = responseCallback.data.categoryInfo.rows

                        promotionArrLiveData.value = responseCallback.data.userInfo.frequentlyPurchasedList.rows

                        discountArrLiveData.value = responseCallback.data.couponPomotionInfo.rows

                        mCallback?.finished(INDEX_CALLBACK_UPDATEPAGE,null,null)


                        // Whichever half arrives first sends the current delivery type once for
                        // this load, without toggling it.
                        if(!askChangeDeliveryApiOnHome) {
                            onChangeDeliveryType(null, true)
                            askChangeDeliveryApiOnHome = true
                        }
                        // Saved once both halves of this load have arrived, so the cache never
                        // holds only one half.
                        if (tempHomeModel!!.twoTS == ts) {
                            GHWLocalstorage.getInstance().saveHomePageCache(getApplication(),tempHomeModel)
                        }
                    }
                }
                override fun onFailure(call: Call<HomeModel>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                }
            })
            // Sent at the same time as homeOne with the same store ID. Only popCategoriesList is
            // taken from this response.
            qCommerceApi.homeTwoAPI(storeIdData).enqueue(object : Callback<HomeModel> {
                override fun onResponse(call: Call<HomeModel>, response: Response<HomeModel>) {
                    val responseCallback : HomeModel? = response.body()
                    if (responseCallback != null) {
                        if (responseCallback.code != "200") {
                            Log.e(TAG,responseCallback.reason)
                            mCallback?.finished(INDEX_CALLBACK_FAILED,responseCallback.reason,null)
                            return
                        }


                        tempHomeModel?.let {
                            it.data.popCategoriesList = responseCallback.data.popCategoriesList
                        } ?: kotlin.run {
                            // If this half arrives first, its response becomes the base, and
                            // homeOne later copies its sections into it.
                            tempHomeModel = responseCallback
                        }
                        tempHomeModel!!.twoTS = ts
                        categoryListArrLiveData.value = responseCallback.data.popCategoriesList.rows

                        mCallback?.finished(INDEX_CALLBACK_UPDATEPAGE,null,null)


                        if(!askChangeDeliveryApiOnHome) {
                            onChangeDeliveryType(null, true)
                            askChangeDeliveryApiOnHome = true
                        }


                        // Mirrors the check in homeOne. Whichever half arrives second sees both
                        // stamps match and writes the merged model to the cache.
                        if (tempHomeModel!!.oneTS == ts) {
                            GHWLocalstorage.getInstance().saveHomePageCache(getApplication(),tempHomeModel)
                        }
                    }
                }

                override fun onFailure(call: Call<HomeModel>, t: Throwable) {
                    Log.e(TAG, t.message.toString())
                }
            })
        }
    }
    /**
     * Holds "1" or "2" and starts at "1". It is sent as text to the shipping method API.
     */
    val deliveryTypeLiveData = MutableLiveData<String>("1")

    /**
     * Unless fromFetch is set, the type toggles: "1" becomes "2", and any other value becomes "1".
     * The new value is sent, then saved through updateDispatchType right away, before any reply
     * arrives.
     */
    fun onChangeDeliveryType(callback: ((success:Boolean, message:String) -> Unit )?, fromFetch:Boolean = false) {
        if(!fromFetch) {
            if(deliveryTypeLiveData.value.equals("1")) {
                deliveryTypeLiveData.value = "2"
            } else {
                deliveryTypeLiveData.value = "1"
            }
        }
        qCommerceApi.shippingMothodAPI(deliveryTypeLiveData.value.toString()).enqueue(OnChangeDeliveryTypeCallback(callback, this@IndexViewModel, fromFetch))

        UserInfoManager.getInstance().updateDispatchType(getApplication(),deliveryTypeLiveData.value ?: "")
    }

    /**
     * Starts at 0 and is replaced by the cart count from each info response with code "200".
     */
    val cartCountLiveData = MutableLiveData<Int>(0)
    /**
     * Plus sends the new quantity. Minus sends it while above 0, and removes the product at 0 or
     * below. For example, going from 1 to 0 calls the remove API. Any other state sends nothing.
     */
    fun onItemCartQtyChange(state : Int,qty:Int,productNo : String, callback:(success:Boolean, message:String) -> Unit) {
        val storeId : String? = UserInfoManager.getInstance()
            .getStoreId(getApplication())
        when (state) {
            ProductItemView.ITEM_QTY_PLUS -> {
                qCommerceApi.productUpdateAPI(productNo, storeId ?: "",qty).enqueue(CartQtyAddCallback(callback))
            }
            ProductItemView.ITEM_QTY_MINUS -> {
                if(qty > 0) {
                    qCommerceApi.productUpdateAPI(productNo, storeId ?: "",qty).enqueue(CartQtySetCallback(callback))
                }else {
                    qCommerceApi.productRemoveAPI(productNo, storeId ?: "").enqueue(CartQtyRemoveCallback(callback))
                }
            }
        }
    }
    fun fetchNearByStores(address : String, shippingModel : Int, callback:((storeId:String, storeName:String) -> Unit)?) {
        qCommerceApi.getNearbyStoresAPI(address, shippingModel).enqueue(NearByStoresCallback(callback))
    }

    /**
     * Runs only when saved dispatch data has an empty addressId. It passes the address and a
     * mutable copy of the dispatch map to MappingAddressCallback.
     */
    internal fun mappingAddress() {
        val dispatchDataString =
            UserInfoManager.getInstance().getDispatchData(getApplication(),false)
        dispatchDataString?.let {
            val gson = Gson()
            val dispatchMap = gson.fromJson(it, Map::class.java).toMutableMap()
            val addressId = dispatchMap["addressId"].toString()
            val address = dispatchMap["receiverAddress"].toString()
            if(addressId.isEmpty()) {
                qCommerceApi.getAddress().enqueue(MappingAddressCallback(address, null,this@IndexViewModel, dispatchMap))
            }
        }
    }
    /**
     * The optional callback and this view model are handed to ExcludeZipCodeCallback, which
     * handles the response.
     */
    fun fetchExcludeZipCodeList(callback: ((success : Boolean, message:String) -> Unit)?) {
        qCommerceApi.qcExcludeZipCodeAPI().enqueue(ExcludeZipCodeCallback(callback, this@IndexViewModel))
    }
    /**
     * Set only when the distance check returns code "200". Other replies and failures leave it
     * unchanged.
     */
    var chkDistanceModelData = MutableLiveData<ChkDistanceModelData>()
    /**
     * With no saved current location, no request is sent. The coordinates are sent as strings
     * produced by BigDecimal.
     */
    fun recommandAddress(recommandReceiverAddress : String) {
        val location = UserInfoManager.getInstance().getCurrentLocation(getApplication())
        location?.let {
            val latitude = it.latitude.toString()
            val latitudeBD = BigDecimal(latitude)
            val longitude = it.longitude.toString()
            val longitudeBD = BigDecimal(longitude)
            qCommerceApi.chkDistanceAPI(recommandReceiverAddress, latitudeBD.toString(), longitudeBD.toString())
                .enqueue(object : Callback<ChkDistanceModel> {
                    override fun onResponse(call: Call<ChkDistanceModel>, response: Response<ChkDistanceModel>) {
                        response.body()?.let {
                            if(it.code == "200") {
                                chkDistanceModelData.value = it.data
                            }
                        }
                    }

                    override fun onFailure(call: Call<ChkDistanceModel>, t: Throwable) {
                        Log.e(TAG,t.message.toString())
                    }
                })
        }
    }

    /**
     * Both values are set from each info response with code "200".
     */
    val storeStatus = MutableLiveData<String>()
    var tbGoogleSwitch = MutableLiveData<String>()
    private fun detechStoreAndLocation() {}

    /**
     * The no-argument override from BaseViewModel does nothing. Loading goes through the
     * three-argument fetchData above.
     */
    override fun fetchData() {}
}
