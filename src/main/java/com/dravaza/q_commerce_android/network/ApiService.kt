/*
 * Turns typed Kotlin arguments into HTTP calls against two base hosts. It uses two Retrofit
 * interfaces, each built lazily from the Context given to the constructor. Each public wrapper
 * either passes its arguments straight to an interface method as query parameters or headers, or
 * packs them into a map that Gson turns into a JSON request body. Every wrapper returns an
 * unexecuted Call, so the caller must enqueue or execute it and handle the typed model it yields.
 * The endpoint paths live in the companion object as compile-time constants, which the Retrofit
 * annotations need.
 */
package com.dravaza.q_commerce_android.network

import android.content.Context

import com.google.gson.Gson
import com.dravaza.q_commerce_android.models.index.AddressModel
import com.dravaza.q_commerce_android.models.index.ChangeStoreModel
import com.dravaza.q_commerce_android.models.index.ChkDistanceModel
import com.dravaza.q_commerce_android.models.index.EstimatedFastestArrivalTimeModel
import com.dravaza.q_commerce_android.models.index.GetTicketModel
import com.dravaza.q_commerce_android.models.index.InfoModel
import com.dravaza.q_commerce_android.models.index.NearByStoresModel
import com.dravaza.q_commerce_android.models.index.QCExcludeZipCodeModel
import com.dravaza.q_commerce_android.models.index.ShippingInfoModel
import com.dravaza.q_commerce_android.models.index.ShippingMethodModel
import com.dravaza.q_commerce_android.models.index.TicketModel
import com.dravaza.q_commerce_android.models.log.LogBQ
import com.dravaza.q_commerce_android.models.login.AccountExistModel
import com.dravaza.q_commerce_android.models.login.CSRFModal
import com.dravaza.q_commerce_android.models.login.CityModel
import com.dravaza.q_commerce_android.models.login.DistrictModel
import com.dravaza.q_commerce_android.models.login.LoginModel
import com.dravaza.q_commerce_android.models.login.OTPAuthModel
import com.dravaza.q_commerce_android.models.login.OTPVerifyModel
import com.dravaza.q_commerce_android.models.login.RegistModel
import com.dravaza.q_commerce_android.models.login.ResetModel
import com.dravaza.q_commerce_android.models.logout.LogoutModel
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.models.member.MemberContentAssetModel
import com.dravaza.q_commerce_android.models.member.MemberCookieModel
import com.dravaza.q_commerce_android.models.member.MemberModel
import com.dravaza.q_commerce_android.models.member.MemberRefreshModel
import com.dravaza.q_commerce_android.models.mgm.GetReferralCode
import com.dravaza.q_commerce_android.models.mgm.MgmDetail
import com.dravaza.q_commerce_android.models.product.ProductAddModel
import com.dravaza.q_commerce_android.models.product.ProductRemoveModel
import com.dravaza.q_commerce_android.models.product.ProductUpdateModel
import com.dravaza.q_commerce_android.models.sample.SampleModel
import com.dravaza.q_commerce_android.models.sample.index.HomeModel
import com.dravaza.q_commerce_android.models.sample.index.NotifyRegistModel
import com.dravaza.q_commerce_android.models.system.CheckAppVersionModel
import com.dravaza.q_commerce_android.models.userorder.ReOrder
import com.dravaza.q_commerce_android.models.userorder.UserOrder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The first wrapper call that touches QCommerceApi or SampleApi builds that service from the
 * constructor's Context. Later calls reuse the same instance, so one ApiService can serve many
 * requests.
 */
class ApiService(context: Context?) {

    val gson = Gson()

    /**
     * Annotation arguments in Kotlin must be compile-time constants, so the paths are const vals
     * here rather than computed strings. Each path has no leading slash, so Retrofit resolves it
     * against the base URL without dropping the base's path segment.
     */
    companion object {
        // Retrofit requires a base URL that ends in a slash. Because of that slash, GET_HOME_API
        // resolves to api/v1/qc-site/Api-homepage under this host, not v1/qc-site/Api-homepage at
        // the root.
        const val DOMAIN = "https://gateway.shop.example/api/"

        const val SAMPLE_DOMAIN = "http://api.opencube.tw/"

        const val GET_HOME_API = "v1/qc-site/Api-homepage"

        const val GET_HOME_ONE_API = "v1/qc-site/Api-homepage1"

        const val GET_HOME_TWO_API = "v1/qc-site/Api-homepage2"

        const val GET_MGM_CODE = "v1/qc/oms/mgm/get-referral-code"

        const val GET_MGM_DETAIL = "v1/qc/oms/mgm/statistics-rewards"

        const val GET_INFO_API = "v1/qc-site/Api-info"

        const val GET_LOGIN_API = "v1/qc-site/Api-ocaLogin"

        const val GET_RESET_PASSWORD_API = "v1/qc-site/Api-ocaResetpwd"

        const val GET_ORDER_LIST_API = "v1/qc/oms/orders/list"

        const val POST_REORDER_API = "v1/qc-site/Api-reOrder"

        const val POST_SHIPPING_METHOD_API = "v1/qc-site/Api-updShippingMethod"

        const val GET_DELIVERY_API = "v1/qc/sfcc/orders/delivery/list"

        const val POST_MEMBER_REGIST_API = "v1/qc-site/Api-ocaRegister"

        const val POST_OTPAUTH_API = "v1/qc-site/Api-ocaSendCode"

        const val POST_OTPVERIFY_API = "v1/qc-site/Api-ocaVerifyCode"

        const val GET_CITY_API = "v1/qc-site/Api-getCityList"

        const val GET_DISTRICT_API = "v1/qc-site/Api-getDistrictList"

        const val POST_ACCOUNT_EXIST_API = "v1/qc-site/Api-checkAccountExists"

        const val GET_MEMBER_PROFILE_API = "v1/qc-site/Api-getMemberProfile"

        const val GET_MEMBER_REFRESH_API = "v1/qc-site/Api-ocaRefreshToken"

        const val GET_MEMBER_COOKIE_API = "v1/qc-site/Api-refreshSession"

        const val GET_MEMBER_CONTENTASSET = "v1/qc-site/Api-Content"

        const val POST_BASKETS_PRODUCT_ADD_API = "v1/qc-site/Api-addItemToBasket"

        const val POST_BASKETS_PRODUCT_UPDATE_API = "v1/qc-site/Api-updItemInBasket"

        const val POST_BASKETS_PRODUCT_REMOVE_API = "v1/qc-site/Api-removeItemFromBasket"

        // This is the only path used by SampleApiService, so it resolves against SAMPLE_DOMAIN
        // instead of DOMAIN.
        const val GET_SAMPLE_API = "twzipcode/get-citys"

        const val GET_APP_VERSION_CHECK = "v1/qc-site/Api-checkShopinfoVersion"

        const val POST_LOG_API = "v1/qc/oms/logjsprec"

        const val GET_MAINTAIN_API = "v1/qc-site/Api-appInfo"

        const val POST_NOTIFY_REGIST_API = "v1/qc/oms/notify/regist"

        const val GET_EXCLUDE_ZIPCODE_LIST_API = "v1/qc-site/Api-qcExcludeZipCode"

        const val GET_CHKDISTANCE_API = "v1/qc-site/Api-chkDistance"

        const val GET_LOGOUT_API = "v1/qc-site/Api-ocaLogout"

        const val GET_SHIPPING_INFO_API = "v1/qc-site/Api-shippingInfo"

        const val GET_TICKET_API = "v1/qc-site/Coupon-couponList"

        const val POST_GET_TICKET_API = "v1/qc-site/Coupon-getCouponTicket"

        // The query string is part of the constant, so doMyTicketAPI always sends status=1 and
        // offers no way to ask for another status.
        const val GET_MY_TICKET_API = "v1/qc-site/Coupon-myCoupons?status=1"

        const val GET_ESTIMATED_TIME_API = "v1/qc-site/Api-estimatedFastestArrivalTime"

        const val GET_NEARBY_STORES_API = "v1/qc-site/Api-getNearByStores"

        const val POST_CHANGE_STORE = "v1/qc-site/Api-updStoreId"

        // Paging is fixed in the path: getAddress always asks for page 1 with per_page=99 and
        // takes no arguments to change either value.
        const val GET_MEMBER_ADDRESS = "v1/qc-site/Api-getAddressesForCustomerFromCustomerList?page=1&per_page=99"

        const val GET_CSRF_TOKEN_API = "v1/qc-site/CSRF-Generate"
    }

    /**
     * This is read only when a lazy service is first built, and the nullable value is handed as-is
     * to getRetrofit. Changing it after both services exist has no effect on them.
     */
    private var mContext: Context? = context

    /**
     * Kotlin's default lazy is synchronized, so concurrent first accesses still build a single
     * instance. The seven paths (login, account check, OTP send, registration, OTP verify, version
     * check and logout) are registered with the request manager before getRetrofit is called.
     */
    val QCommerceApi: QCommerceApiService by lazy {
        val requestManager = QCommerceRequestManager(DOMAIN)
        requestManager.addIgnoreApis(
            listOf(
                GET_LOGIN_API,
                POST_ACCOUNT_EXIST_API,
                POST_OTPAUTH_API,
                POST_MEMBER_REGIST_API,
                POST_OTPVERIFY_API,
                GET_APP_VERSION_CHECK,
                GET_LOGOUT_API
            )
        )
        requestManager.getRetrofit(mContext)
            .create(QCommerceApiService::class.java)
    }

    /**
     * This service is built with the plain RequestManager and no ignore list. Only sampleAPI
     * touches it, so it is never built unless that wrapper runs.
     */
    val SampleApi: SampleApiService by lazy {
        RequestManager(SAMPLE_DOMAIN)
            .getRetrofit(mContext)
            .create(SampleApiService::class.java)
    }

    interface QCommerceApiService {

        /**
         * When the location is unknown, passing null for lat or lng drops current_latitude or
         * current_longitude from the URL instead of sending an empty value.
         */
        @GET(GET_HOME_API)
        fun getHomeApi(
            @Query("storeId") storeId: String,
            @Query("customer_no") customerNo: String,
            @Query("current_latitude") lat: String?,
            @Query("current_longitude") lng: String?
        ): Call<HomeModel>

        @GET(GET_HOME_ONE_API)
        fun getHomeOneApi(
            @Query("storeId") storeId: String,
            @Query("passEstimatedFastestArrivalTime") passEstimatedFastestArrivalTime: String
        ): Call<HomeModel>

        @GET(GET_HOME_TWO_API)
        fun getHomeTwoApi(
            @Query("storeId") storeId: String
        ): Call<HomeModel>

        @GET(GET_INFO_API)
        fun getInfoApi(
            @Query("address") address: String?,
            @Query("passLocationInfo") passLocationInfo: String,
            @Query("passShippingInfo") passShippingInfo: String,
            @Query("getNearbystoreInfo") getNearbystoreInfo: String
        ): Call<InfoModel>

        /**
         * Retrofit sends checkCSRF through toString, so it goes out as checkCSRF=true or
         * checkCSRF=false. A null checkCSRF, csrf_token, actionType or cookie is omitted.
         */
        @GET(GET_LOGIN_API)
        fun getLoginApi(
            @Query("username") username: String,
            @Query("password") password: String,
            @Query("device_id") deviceId: String,
            @Query("code") code: String,
            @Query("csrf_token") csrf_token: String?,
            @Query("actionType") actionType: String?,
            @Query("checkCSRF") checkCSRF: Boolean?,
            @Header("Cookie") cookie: String?
        ): Call<LoginModel>

        @GET(GET_RESET_PASSWORD_API)
        fun getResetApi(
            @Query("account") account: String,
            @Query("password") password: String,
            @Query("code") code: String
        ): Call<ResetModel>

        @GET(GET_ORDER_LIST_API)
        fun getUserOrder(
            @Query("startDate") start_date: String,
            @Query("endDate") end_date: String,
            @Query("currentPage") current_page: Int,
            @Query("perPage") per_page: Int
        ): Call<UserOrder>

        /**
         * Each POST here takes a prebuilt RequestBody, so the JSON shape is decided entirely by
         * the wrapper that builds it.
         */
        @POST(POST_MEMBER_REGIST_API)
        fun postRegistAPI(@Body data: RequestBody): Call<RegistModel>

        /**
         * This call sends the token in three places at once: the JSON body, a csrf_token query
         * parameter and an optional Cookie header, each decided by the caller.
         */
        @POST(POST_OTPAUTH_API)
        fun postOTPAuthApi(
            @Body data: RequestBody,
            @Query("csrf_token") csrfToken: String?,
            @Header("Cookie") cookie: String?
        ): Call<OTPAuthModel>

        @POST(POST_OTPVERIFY_API)
        fun postOTPVerifyApi(@Body data: RequestBody): Call<OTPVerifyModel>

        @GET(GET_CITY_API)
        fun getCityApi(): Call<CityModel>

        @GET(GET_DISTRICT_API)
        fun getDistrictApi(@Query("cityId") cityId: String): Call<DistrictModel>

        @POST(POST_ACCOUNT_EXIST_API)
        fun postAccountExist(@Body data: RequestBody): Call<AccountExistModel>

        @GET(GET_MEMBER_PROFILE_API)
        fun getMemberProfileApi(): Call<MemberModel>

        @GET(GET_MEMBER_REFRESH_API)
        fun getMemberRefreshApi(@Query("refresh_token") refresh_token: String): Call<MemberRefreshModel>

        @GET(GET_MEMBER_COOKIE_API)
        fun getMemberCookieApi(): Call<MemberCookieModel>

        @GET(GET_MEMBER_CONTENTASSET)
        fun getMemberContentAssetApi(
            @Query("contentassetId") contentassetId: String
        ): Call<MemberContentAssetModel>

        @POST(POST_BASKETS_PRODUCT_ADD_API)
        fun postProductAddApi(@Body data: RequestBody): Call<ProductAddModel>

        @POST(POST_BASKETS_PRODUCT_UPDATE_API)
        fun postProductUpdateApi(@Body data: RequestBody): Call<ProductUpdateModel>

        @POST(POST_BASKETS_PRODUCT_REMOVE_API)
        fun postProductRemoveApi(@Body data: RequestBody): Call<ProductRemoveModel>

        @POST(POST_NOTIFY_REGIST_API)
        fun postNotifyRegist(@Body data: RequestBody): Call<NotifyRegistModel>

        @GET(GET_APP_VERSION_CHECK)
        fun getAppVersionCheck(): Call<CheckAppVersionModel>

        @POST(POST_LOG_API)
        fun postLogBQ(@Body data: RequestBody): Call<LogBQ>

        @GET(GET_MAINTAIN_API)
        fun getMaintain(): Call<MaintainModel>

        /**
         * Only lng is nullable here, so a missing latitude must be handled before the call, while
         * a missing longitude is simply dropped.
         */
        @GET(GET_CHKDISTANCE_API)
        fun chkDistanceAPI(
            @Query("current_addr") current_addr: String,
            @Query("lat") lat: String,
            @Query("lng") lng: String?,
        ): Call<ChkDistanceModel>

        @GET(GET_LOGOUT_API)
        fun doLogoutAPI(
            @Query("access_token") access_token: String
        ): Call<LogoutModel>

        @GET(GET_SHIPPING_INFO_API)
        fun doShippingInfoAPI(): Call<ShippingInfoModel>

        @GET(GET_TICKET_API)
        fun doTicketAPI(): Call<TicketModel>

        @GET(GET_MY_TICKET_API)
        fun doMyTicketAPI(): Call<TicketModel>

        @POST(POST_GET_TICKET_API)
        fun postGetTicket(@Body data: RequestBody): Call<GetTicketModel>

        @GET(GET_ESTIMATED_TIME_API)
        fun doEstimatedFastestArrivalTimeAPI(
            @Query("storeId") storeId: String,
            @Query("customer_no") customerNo: String,
            @Query("current_latitude") lat: String?,
            @Query("current_longitude") lng: String?,
            @Query("address") address: String?
        ): Call<EstimatedFastestArrivalTimeModel>

        @GET(GET_EXCLUDE_ZIPCODE_LIST_API)
        fun doQCExcludeZipCodeAPI(): Call<QCExcludeZipCodeModel>

        /**
         * A null shippingModel is omitted, so the server sees only the address parameter, or
         * neither parameter if both are null.
         */
        @GET(GET_NEARBY_STORES_API)
        fun doNearbyStoresAPI(
            @Query("address") address: String?,
            @Query("shippingModel") shippingModel: Int?
        ): Call<NearByStoresModel>

        @GET(GET_MEMBER_ADDRESS)
        fun getAddress(): Call<AddressModel>

        @POST(POST_CHANGE_STORE)
        fun doChangeStore(@Body data: RequestBody): Call<ChangeStoreModel>

        @GET(GET_CSRF_TOKEN_API)
        fun getCSRF(): Call<CSRFModal>

        @GET(GET_MGM_CODE)
        fun getMGMInviteCode(): Call<GetReferralCode>

        @GET(GET_MGM_DETAIL)
        fun getMGMInviteDetail(): Call<MgmDetail>

        @POST(POST_REORDER_API)
        fun postReOrder(@Body data: RequestBody): Call<ReOrder>

        @POST(POST_SHIPPING_METHOD_API)
        fun postShippingMethod(@Body data: RequestBody): Call<ShippingMethodModel>
    }

    /**
     * This wrapper and the others below first read QCommerceApi, so whichever wrapper runs first
     * pays the one-time cost of building the Retrofit service.
     */
    fun homeAPI(
        storeId: String,
        customerNo: String,
        latitude: String?,
        longitude: String?
    ): Call<HomeModel> {
        return QCommerceApi.getHomeApi(storeId, customerNo, latitude, longitude)
    }

    /**
     * The flag is a String, not a Boolean, so the default goes out literally as
     * passEstimatedFastestArrivalTime=true.
     */
    fun homeOneAPI(storeId: String,passEstimatedFastestArrivalTime: String = "true"): Call<HomeModel> {
        return QCommerceApi.getHomeOneApi(storeId,passEstimatedFastestArrivalTime)
    }

    fun homeTwoAPI(storeId: String): Call<HomeModel> {
        return QCommerceApi.getHomeTwoApi(storeId)
    }

    /**
     * infoAPI(null) with the defaults sends passLocationInfo=false, passShippingInfo=true and
     * getNearbystoreInfo=true, and no address parameter at all.
     */
    fun infoAPI(address: String?,
                passLocationInfo: String = "false",
                passShippingInfo: String = "true",
                getNearbystoreInfo: String = "true"): Call<InfoModel> {
        return QCommerceApi.getInfoApi(address,passLocationInfo,passShippingInfo,getNearbystoreInfo)
    }

    /**
     * Because checkCSRF defaults to false rather than null, a plain loginAPI call still sends
     * checkCSRF=false. Only an explicit null removes it.
     */
    fun loginAPI(
        userName: String,
        password: String,
        deviceId: String,
        code: String,
        csrf_token: String?,
        actionType: String?,
        checkCSRF: Boolean? = false,
        cookie: String? = null
    ): Call<LoginModel> {
        return QCommerceApi.getLoginApi(userName, password, deviceId, code, csrf_token, actionType, checkCSRF, cookie)
    }

    fun resetAPI(account: String, password: String, code: String): Call<ResetModel> {
        return QCommerceApi.getResetApi(account, password, code)
    }

    /**
     * With no arguments, this asks for page 1 with perPage=9999 and sends the same default string
     * for both startDate and endDate.
     */
    fun orderAPI(
        start_date: String = "2020-01-01",
        end_date: String = "2020-01-01",
        current_page: Int = 1,
        per_page: Int = 9999
    ): Call<UserOrder> {
        return QCommerceApi.getUserOrder(start_date, end_date, current_page, per_page)
    }

    /**
     * The body is a single-field JSON object, {"ccOrderNo": cc_order_no}.
     */
    fun reorderAPI(cc_order_no: String): Call<ReOrder> {
        val data = mapOf(
            "ccOrderNo" to cc_order_no
        )
        // OkHttp encodes the string as UTF-8 because the media type names no charset.
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postReOrder(requestBody)
    }

    /**
     * All eleven parameters are Strings, so swapping two arguments still compiles and sends the
     * wrong field. The mobile number goes out under the key login and shareflag under
     * shareprofileflag.
     */
    fun registAPI(
        mobile: String,
        name: String,
        email: String,
        birthday: String,
        password: String,
        agreeflag: String,
        shareflag: String,
        twid: String,
        city: String,
        district: String,
        address: String
    ): Call<RegistModel> {
        // Besides the caller's fields, the map always adds source set to QC, so every registration
        // carries that marker.
        val data = mapOf(
            "login" to mobile,
            "name" to name,
            "email" to email,
            "birthday" to birthday,
            "password" to password,
            "agreeflag" to agreeflag,
            "shareprofileflag" to shareflag,
            "twid" to twid,
            "city" to city,
            "district" to district,
            "address" to address,
            "source" to "QC",
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postRegistAPI(requestBody)
    }

    /**
     * Every parameter except mobile is optional. csrfToken and cookie are passed on even when the
     * body carries no CSRF fields.
     */
    fun otpAuthAPI(
        mobile: String,
        actionType: String? = null,
        csrfToken: String? = null,
        checkCSRF: Boolean? = false,
        cookie: String? = null
    ): Call<OTPAuthModel> {
        // The map is typed String to Any? so that it can hold the Boolean added below next to the
        // String values.
        val data = mutableMapOf<String, Any?>(
            "mobile" to mobile
        )
        // CSRF fields are only sent when a check is requested for a known action
        if (checkCSRF == true && actionType != null) {
            // For example, otpAuthAPI(m, "x", t, true) sends
            // {"mobile":m,"actionType":"x","checkCSRF":true}. With the default checkCSRF=false,
            // the body is only {"mobile":m}.
            data["actionType"] = actionType
            data["checkCSRF"] = checkCSRF
        }
        // Gson writes checkCSRF as a JSON boolean, not the string "true", because the map keeps
        // the Boolean value.
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postOTPAuthApi(requestBody, csrfToken, cookie)
    }

    /**
     * The mobile sent here should match the one used in otpAuthAPI, since the body pairs the two
     * as {"mobile":…,"code":…}.
     */
    fun verifyAPI(mobile: String, code: String): Call<OTPVerifyModel> {
        val data = mapOf(
            "mobile" to mobile,
            "code" to code
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postOTPVerifyApi(requestBody)
    }

    fun cityAPI(): Call<CityModel> {
        return QCommerceApi.getCityApi()
    }

    /**
     * The cityId is forwarded unchanged as a query parameter, so it must be a value taken from the
     * cityAPI response.
     */
    fun district(cityId: String): Call<DistrictModel> {
        return QCommerceApi.getDistrictApi(cityId)
    }

    /**
     * The account name is sent under the key login, the same key registAPI uses for the mobile
     * number.
     */
    fun existAPI(userName: String): Call<AccountExistModel> {
        val data = mapOf(
            "login" to userName
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postAccountExist(requestBody)
    }

    fun memberProfileAPI(): Call<MemberModel> {
        return QCommerceApi.getMemberProfileApi()
    }

    fun memberRefreshAPI(refresh_token: String): Call<MemberRefreshModel> {
        return QCommerceApi.getMemberRefreshApi(refresh_token)
    }

    fun memberCookieAPI(): Call<MemberCookieModel> {
        return QCommerceApi.getMemberCookieApi()
    }

    fun memberContentAssetAPI(contentassetId: String): Call<MemberContentAssetModel> {
        return QCommerceApi.getMemberContentAssetApi(contentassetId)
    }

    /**
     * mapOf keeps insertion order, and Gson writes the Int values as JSON numbers. So
     * productAddAPI("p","s") sends
     * {"productId":"p","quantity":1,"storeId":"s","itemOutofstockAction":1}.
     */
    fun productAddAPI(
        productId: String,
        storeId: String,
        quantity: Int = 1,
        itemOutofstockAction: Int = 1
    ): Call<ProductAddModel> {
        val data = mapOf(
            "productId" to productId,
            "quantity" to quantity,
            "storeId" to storeId,
            "itemOutofstockAction" to itemOutofstockAction
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postProductAddApi(requestBody)
    }

    /**
     * The body has the same four keys and shape as productAddAPI; only the endpoint differs.
     */
    fun productUpdateAPI(
        productId: String,
        storeId: String,
        quantity: Int = 1,
        itemOutofstockAction: Int = 1
    ): Call<ProductUpdateModel> {
        val data = mapOf(
            "productId" to productId,
            "quantity" to quantity,
            "storeId" to storeId,
            "itemOutofstockAction" to itemOutofstockAction
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postProductUpdateApi(requestBody)
    }

    /**
     * Unlike add and update, the body has no quantity key, only productId, storeId and
     * itemOutofstockAction.
     */
    fun productRemoveAPI(
        productId: String,
        storeId: String,
        itemOutofstockAction: Int = 1
    ): Call<ProductRemoveModel> {
        val data = mapOf(
            "productId" to productId,
            "storeId" to storeId,
            "itemOutofstockAction" to itemOutofstockAction
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postProductRemoveApi(requestBody)
    }

    /**
     * The camelCase Kotlin parameters are renamed to snake_case JSON keys here; for example,
     * osType is sent as os_type.
     */
    fun notifyRegistAPI(
        token: String,
        uuid: String,
        osType: String,
        osVersion: String,
        deviceName: String,
        deviceNo: String
    ): Call<NotifyRegistModel> {
        val data = mapOf(
            "token" to token,
            "uuid" to uuid,
            "os_type" to osType,
            "os_version" to osVersion,
            "device_name" to deviceName,
            "device_no" to deviceNo
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postNotifyRegist(requestBody)
    }

    /**
     * The chosen method is sent under the key id, as {"id": method}.
     */
    fun shippingMothodAPI(method: String): Call<ShippingMethodModel> {
        val data = mapOf(
            "id" to method
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())

        return QCommerceApi.postShippingMethod(requestBody)
    }

    fun checkAppVersionAPI(): Call<CheckAppVersionModel> {
        return QCommerceApi.getAppVersionCheck()
    }

    /**
     * This is the only wrapper that reads SampleApi, so calling it builds the sample service
     * against SAMPLE_DOMAIN on first use.
     */
    fun sampleAPI(): Call<SampleModel> {
        return SampleApi.getSampleApi()
    }

    fun maintainAPI(): Call<MaintainModel> {
        return QCommerceApi.getMaintain()
    }

    /**
     * lat must be present but lng may be null; a null lng leaves the lng query parameter out.
     */
    fun chkDistanceAPI(current_addr: String, lat: String, lng: String?): Call<ChkDistanceModel> {
        return QCommerceApi.chkDistanceAPI(current_addr, lat, lng)
    }

    /**
     * The token travels as the access_token query parameter of a GET, not in a header or body.
     */
    fun logoutAPI(access_token: String): Call<LogoutModel> {
        return QCommerceApi.doLogoutAPI(access_token)
    }

    fun shippingInfoAPI(): Call<ShippingInfoModel> {
        return QCommerceApi.doShippingInfoAPI()
    }

    fun ticketAPI(): Call<TicketModel> {
        return QCommerceApi.doTicketAPI()
    }

    /**
     * The body carries only the coupon id, as {"couponId": couponId}.
     */
    fun getTicketAPI(couponId: String): Call<GetTicketModel> {
        val data = mapOf(
            "couponId" to couponId
        )
        val requestBody = Gson().toJson(data)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.postGetTicket(requestBody)
    }

    fun myTicketAPI(): Call<TicketModel> {
        return QCommerceApi.doMyTicketAPI()
    }

    /**
     * The arguments are forwarded in the same order as the interface declares them. Any null
     * latitude, longitude or address is dropped from the query.
     */
    fun estimatedFastestArrivalTimeAPI(
        storeId: String,
        customerNo: String,
        latitude: String?,
        longitude: String?,
        address: String?
    ): Call<EstimatedFastestArrivalTimeModel> {
        return QCommerceApi.doEstimatedFastestArrivalTimeAPI(
            storeId,
            customerNo,
            latitude,
            longitude,
            address
        )
    }

    fun qcExcludeZipCodeAPI(): Call<QCExcludeZipCodeModel> {
        return QCommerceApi.doQCExcludeZipCodeAPI()
    }

    /**
     * Either argument may be null, and each null one is left out of the request.
     */
    fun getNearbyStoresAPI(address: String?, shippingModel: Int?): Call<NearByStoresModel> {
        return QCommerceApi.doNearbyStoresAPI(address, shippingModel)
    }

    fun getAddress(): Call<AddressModel> {
        return QCommerceApi.getAddress()
    }

    /**
     * The chosen store goes in a JSON body, {"storeId": storeId}, not as a query parameter as in
     * the home calls.
     */
    fun doChangeStore(storeId: String): Call<ChangeStoreModel> {
        val map = mapOf(
            "storeId" to storeId
        )
        val requestBody = Gson().toJson(map)
            .toRequestBody("application/json".toMediaType())
        return QCommerceApi.doChangeStore(requestBody)
    }

    fun getCSRF(): Call<CSRFModal> {
        return QCommerceApi.getCSRF()
    }

    /**
     * The caller's map is serialized as given, so its keys become the JSON field names directly.
     * Nested maps or lists in the values become nested JSON.
     */
    fun logBQ(param: Map<String, Any>): Call<LogBQ> {
        val requestBody = Gson().toJson(param)
            .toRequestBody("application/json".toMediaType())

        return QCommerceApi.postLogBQ(requestBody)
    }

    fun getMGMInviteCode(): Call<GetReferralCode> {
        return QCommerceApi.getMGMInviteCode()
    }

    fun getMGMInviteDetail(): Call<MgmDetail> {
        return QCommerceApi.getMGMInviteDetail()
    }


    /**
     * Kept apart from QCommerceApiService so that its single path resolves against SAMPLE_DOMAIN
     * through SampleApi.
     */
    interface SampleApiService {
        @GET(GET_SAMPLE_API)
        fun getSampleApi(): Call<SampleModel>
    }
}
