/*
 * Forwards app events and member data to the Insider SDK. It identifies the current user, sets
 * profile and custom attributes, and reports page visits, cart changes, purchases and custom
 * events. Product maps from callers pass through one shared builder, and each caller then sets the
 * quantity itself. Name, birthday and surname are written at most once per expiration window,
 * tracked by timestamps in a private SharedPreferences file that logout clears. Two methods fetch
 * data from ApiService asynchronously and set attributes inside Retrofit callbacks.
 */
package com.dravaza.q_commerce_android.handlers

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.models.index.TicketModel
import com.dravaza.q_commerce_android.models.member.MemberData
import com.dravaza.q_commerce_android.models.member.MemberModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.useinsider.insider.Insider
import com.useinsider.insider.InsiderIdentifiers
import com.useinsider.insider.InsiderProduct
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object InsiderHandlers {
    /**
     * Compared against millisecond differences in get, so 14,400,000 is a window of four hours.
     */
    private val expirationTime: Long = 14400000

    fun onOpenApp(context: Context) {
        //load user data from local
        val userInfoManager = UserInfoManager.getInstance()
        // Returns without touching Insider when nothing is stored locally or when the stored JSON
        // fails to parse.
        val userData = userInfoManager.getMemberData(context, false) ?: return
        val memberData = parseMemberData(userData) ?: return

        // Properly logout and login the user
        val currentUser = Insider.Instance.currentUser

        currentUser.logout()
        val insiderIdentifiers = InsiderIdentifiers().apply {
            addEmail(memberData.email)
            // The identifier gets the number after formatTaiwanMobileNumber, while setPhoneNumber
            // below receives the raw mobile value.
            addPhoneNumber(Constants.formatTaiwanMobileNumber(memberData.mobile))
            addUserID(memberData.uuid)
        }
        currentUser.login(insiderIdentifiers)

        // Set user attributes
        val user = Insider.Instance.currentUser
        user.setEmail(memberData.email)
        user.setPhoneNumber(memberData.mobile)
        user.setPushOptin(true)
        user.setLocale("zh_TW")

        // Each setter runs only when its key has no timestamp from the last four hours, so opening
        // the app twice within an hour sets the name once.
        setUserPropertyIfNotCached(context, "Name") { user.setName(memberData.name) }
        setUserPropertyIfNotCached(context, "birthday") {
            // The birthday key is stamped even when parseDate returns null, so an unparseable
            // birthday is not tried again until the window passes.
            parseDate(memberData.birthday)?.let { user.setBirthday(it) }
        }
        setUserPropertyIfNotCached(context, "Surname") { user.setSurname(memberData.name) }
        // Starts a network request whose result arrives later, after onOpenApp has returned.
        onTicketCount(context)
    }

    /**
     * Stamps the key only after propertySetter returns normally, so a setter that throws leaves
     * the key unstamped and is tried again on the next call.
     */
    private fun setUserPropertyIfNotCached(
        context: Context,
        key: String,
        propertySetter: () -> Unit
    ) {
        if (!get(context, key)) {
            propertySetter()
            set(context, key)
        }
    }

    fun onCouponInfo(coupon: Map<String, Any?>) {
        // Missing or non-string values become empty strings, so the event is still sent.
        val couponName = coupon["couponName"] as? String ?: ""
        val couponExpirationDate = coupon["couponExpirationDate"] as? String ?: ""

        Insider.Instance.tagEvent("coupon_info")
            .addParameterWithString("coupon_name", couponName)
            .addParameterWithString("coupon_expiration_date", couponExpirationDate)
            .build()
    }

    fun onTicketCount(context: Context) {
        // The lazy delegate builds ApiService on first access, which is the call directly below.
        val qCommerceApi by lazy {
            // 初始化 ApiService
            ApiService(context)
        }

        // 执行 API 调用
        qCommerceApi.myTicketAPI().enqueue(object : Callback<TicketModel> {
            override fun onResponse(call: Call<TicketModel>, response: Response<TicketModel>) {
                // 处理成功的响应
                response.body()?.let { ticketModel ->
                    if (ticketModel.code != "200") return
                    // The count is the number of entries in the data list, so three tickets send
                    // 3.
                    val couponTotal = ticketModel.data.size

                    Insider.Instance.currentUser.setCustomAttributeWithInt(
                        "live_coupon_count",
                        couponTotal
                    )
                }
            }

            override fun onFailure(call: Call<TicketModel>, t: Throwable) {
            }
        })
    }

    fun onSendReedPoint(context: Context) {
        val qCommerceApi by lazy {
            // 初始化 ApiService
            ApiService(context)
        }

        qCommerceApi.memberProfileAPI().enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {
                // 处理成功的响应
                response.body()?.let { memberModel ->
                    if (memberModel.code != "200") return
                    // Re-serializes the profile, stores it through UserInfoManager, then reads it
                    // back and parses it, so the points come from the same stored form that
                    // onOpenApp uses.
                    val memberDataJson = Gson().toJson(memberModel.data)
                    val userInfoManager = UserInfoManager.getInstance()
                    userInfoManager.saveMemberData(context, memberDataJson)
                    val userData = userInfoManager.getMemberData(context, false)
                    val memberData = userData?.let { parseMemberData(it) }
                    // Sends 0 when the read-back or parse fails or hkPoint is null.
                    val userPoints = memberData?.hkPoint ?: 0
                    Insider.Instance.currentUser.setCustomAttributeWithInt(
                        "redeem_point_amount",
                        userPoints
                    )
                }
            }

            override fun onFailure(call: Call<MemberModel>, t: Throwable) {
                Log.e("onSendReedPoint", "API call failed", t)
            }
        })
    }

    fun onLastPurchase() {
        // Records the device time at the moment this runs.
        Insider.Instance.currentUser.setCustomAttributeWithDate(
            "last_purchase_date",
            Date()
        )
    }

    fun onLastPurchaseCategory(productData: Map<String, Any?>) {
        Insider.Instance.currentUser.setCustomAttributeWithString(
            "last_purchase_category",
            productData["category_name"] as String
        )
    }

    fun onVisitIndex() {
        Insider.Instance.visitHomePage()
    }

    fun onVisitProductDetail(productData: Map<String, Any?>) {
        val product = createInsiderProduct(productData).apply {
            // Quantity arrives as a Double (2.0 becomes 2); any other type gives 0. This replaces
            // the quantity set inside createInsiderProduct.
            setQuantity((productData["quantity"] as? Double)?.toInt() ?: 0)
        }
        Insider.Instance.visitProductDetailPage(product)
    }

    fun onItemAddedToCart(productData: Map<String, Any?>) {
        val product = createInsiderProduct(productData).apply {
            setQuantity((productData["quantity"] as? Double)?.toInt() ?: 0)
        }
        Insider.Instance.itemAddedToCart(product)
    }

    fun onItemRemoveFromCart(productData: Map<String, Any?>) {
        // The cast has no fallback, so a missing or non-string product_id throws.
        Insider.Instance.itemRemovedFromCart(productData["product_id"] as String)
    }

    fun onCartCleared() {
        Insider.Instance.cartCleared()
    }

    fun onConfirmationPageView(productData: Map<String, Any?>) {
        // A missing transaction_id becomes the string "null", because toString is called on a
        // nullable value.
        val orderId = productData["transaction_id"].toString()
        // The page's quantity arrives as a Double (2.0 becomes 2), as in onItemAddedToCart.
        val product = createInsiderProduct(productData).apply {
            setQuantity((productData["quantity"] as? Double)?.toInt() ?: 0)
        }
        Insider.Instance.itemPurchased(orderId, product)
    }

    fun onListingPageView(productData: Map<String, Any?>) {
        // Only an ArrayList passes the cast; any other value, or no value, gives an empty
        // taxonomy.
        val taxonomy = (productData["taxonomy"] as? ArrayList<String>)?.toTypedArray()
            ?: emptyArray<String>()
        Insider.Instance.visitListingPage(taxonomy)
    }

    fun onCartPageView(productData: Map<String, Any?>) {
        // 处理产品列表
        val productsList = productData["products"] as? List<Map<String, Any>> ?: return

        // 将每个产品数据转换为 InsiderProduct
        val products = productsList.map { productMap ->
            createInsiderProduct(productMap).apply {
                setQuantity((productMap["quantity"] as? Double)?.toInt() ?: 0)
            }
        }.toTypedArray()
        Insider.Instance.visitCartPage(products)
    }

    fun onCustomEvent(params: Map<String, Any?>) {
        // Without a string eventName, no event is tagged.
        val eventName = params["eventName"] as? String ?: return

        // 创建事件构建器
        val event = Insider.Instance.tagEvent(eventName)

        // 过滤并添加所有非 "eventName" 的键值对
        params.filterKeys { it != "eventName" }
            .forEach { (key, value) ->
                event?.addParameterWithString(key, value as? String ?: "")
            }

        // 构建并触发事件
        event?.build()
    }

    /**
     * Logs in with the user ID only, without the email or phone identifiers that onOpenApp adds.
     */
    fun onAttributeLogin(context: Context, uuid: String) {
        val insiderIdentifiers = InsiderIdentifiers().apply {
            addUserID(uuid)
        }
        Insider.Instance.currentUser.login(insiderIdentifiers)
    }

    fun onLogout(context: Context) {
        val user = Insider.Instance.currentUser
        user.setPushOptin(false)
        user.logout()
        // Removes all timestamps, so the next onOpenApp sets name, birthday and surname again.
        clear(context)
    }

    fun onSignUpConfirmation() {
        Insider.Instance.signUpConfirmation()
    }

    internal fun parseMemberData(userData: String): MemberData? {
        return try {
            // An empty string and malformed JSON both give null, which callers treat as no member.
            if (userData.isEmpty()) null else Gson().fromJson(userData, MemberData::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get the shared preferences instance for cache operations.
     *
     * @param context The context to access preferences.
     * @return SharedPreferences instance.
     */
    private fun getPref(context: Context): SharedPreferences {
        return context.getSharedPreferences("InsiderCacheManager", Context.MODE_PRIVATE)
    }

    /**
     * Store the current time for a key in cache.
     *
     * @param key The key to store.
     */
    private fun set(context: Context, key: String) {
        val currentTime = Date().time
        getPref(context).edit().putLong(key, currentTime).apply()
    }


    /**
     * Check whether a key was stored within the expiration period.
     *
     * @param key The key to retrieve.
     * @return True if the cache is valid, otherwise false.
     */
    private fun get(context: Context, key: String): Boolean {
        val storedTime = getPref(context).getLong(key, -1)
        // The value -1 means the key is absent. Stored at 10:00, the key is still valid at exactly
        // 14:00 because the check uses <=, and stale one millisecond later.
        return storedTime != -1L && (Date().time - storedTime) <= expirationTime
    }

    /**
     * Remove a specific key from the cache.
     *
     * @param context The context to access preferences.
     * @param key The key to remove.
     */
    private fun delete(context: Context, key: String) {
        getPref(context).edit().remove(key).apply()
    }

    /**
     * Clear all cached data.
     *
     * @param context The context to access preferences.
     */
    private fun clear(context: Context) {
        getPref(context).edit().apply {
            clear()
            // Inside the Kotlin apply block, the bare apply() resolves to
            // SharedPreferences.Editor.apply, which writes the cleared state asynchronously.
            apply()
        }
    }

    internal fun parseDate(dateString: String?): Date? {
        // SimpleDateFormat is lenient by default, so "1990-13-01" rolls over to January 1991
        // instead of failing. Text that does not match the pattern returns null.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return try {
            if (!dateString.isNullOrEmpty()) dateFormat.parse(dateString) else null
        } catch (e: Exception) {
            null
        }
    }

    private fun createInsiderProduct(productData: Map<String, Any?>): InsiderProduct {
        val taxonomy =
            productData["taxonomy"] as? ArrayList<String> ?: ArrayList<String>()
        // Only a Double price is kept; a price given as Int becomes 0.0.
        val salesPrice = productData["price"] as? Double ?: 0.0
        val currency = productData["currency"] as? String ?: ""
        val productId = productData["product_id"] as? String ?: ""
        val productName = productData["product_name"] as? String ?: ""
        val imageUrl = productData["image_url"] as? String ?: ""
        // Every caller in this object replaces this quantity with one read from a Double, so this
        // Int value is overwritten.
        val quantity = productData["quantity"] as? Int ?: 0

        return Insider.Instance.createNewProduct(
            productId,
            productName,
            taxonomy.toTypedArray(),
            imageUrl,
            salesPrice,
            currency
        ).apply {
            setQuantity(quantity)
        }
    }

}
