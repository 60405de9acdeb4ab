// Stands in for the shop's API server (ApiService.DOMAIN, the session refresh of
// QCommerceRequestManager and the sample API): the state ApiServer keeps, seeded from
// stubs/server/data.json, and the routes that answer from it.
package com.dravaza.q_commerce_android.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers the app's API paths from in-memory state that Shop seeds by parsing a JSON string with
 * Gson, then changes as members register, log in, fill baskets and take coupons. Req carries one
 * call's path, query, JSON body and a header lookup; its q and b give an empty string for a
 * missing or null value, so each handler checks for "" instead of null. Shop.answer finds the
 * route for the path and gives null when there is none; routes marked open run without a session.
 * Every other route needs the qc-Auth header to match a session token, and the CC-Auth header to
 * match that session's unexpired cookie, or it gets a 401 or 440 envelope. Guest routes may be
 * called with no token at all. Order, coupon and register times are offsets from the moment Shop
 * was built, read in the seed's zone, and addresses resolve to a district only by the city and
 * district names found in the text.
 */
internal class Req(val path: String, val query: Map<String, String>, val body: JsonObject, val header: (String) -> String) {
    fun q(name: String) = query[name] ?: ""
    fun b(name: String): String = body.get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
}

internal class District(val id: String = "", val name: String = "", val zip: String = "", val lat: Double = 0.0, val lng: Double = 0.0)
internal class City(val id: String = "", val name: String = "", val districts: List<District> = listOf())
internal class Store(val id: String = "", val name: String = "", val address: String = "", val zip: String = "",
    val lat: Double = 0.0, val lng: Double = 0.0, val open: String = "00:00", val close: String = "23:59", val h24: Boolean = false,
    val offline: Boolean = false, val radiusKm: Double = 3.0, val shipmentCost: Int = 0, val baseMinutes: Int = 30)
internal class Category(val id: String = "", val name: String = "", val popular: Boolean = false, val promo: Int = 0)
internal class Promotion(val id: String = "", val name: String = "", val callout: String = "")
internal class Product(val no: String = "", val name: String = "", val spec: String = "", val category: String = "",
    val price: Int = 0, val salesPrice: Int = 0, val maxQty: Int = 99, val promotions: List<Promotion> = listOf(),
    val watermarks: List<String> = listOf(), val stores: List<String>? = null) {
    fun soldAt(storeId: String) = stores?.contains(storeId) ?: true
}
internal class Banner(val id: String = "", val name: String = "", val url: String = "", val redirectType: String = "1", val stores: List<String>? = null)
internal class Coupon(val id: String = "", val name: String = "", val code: String = "", val title: String = "",
    val description: String = "", val bottom: String = "", val startDays: Long = 0, val endDays: Long = 0,
    val everyone: Boolean = true, val quantity: Int = 0, var issued: Int = 0, val promo: Boolean = false)
internal class Address(val id: String = "", val address: String = "", val fullName: String = "", val phone: String = "",
    val floor: String = "", val tag: String = "", val note: String = "", val elevator: Boolean = false, val isDefault: Boolean = false)
internal class Order(val no: String = "", val minutesAgo: Long = 0, val status: Int = 10, val payment: Int = 0,
    val store: String = "", val shippingModel: String = "1", val items: Map<String, Int> = mapOf())
internal class Member(var mobile: String = "", var password: String = "", var name: String = "", var email: String = "",
    var birthday: String = "", var twid: String = "", var city: String = "", var district: String = "", var address: String = "",
    var zipcode: String = "", var customerNo: String = "", var uuid: String = "", var vipLevel: String = "一般會員",
    var hkPoint: Int = 0, var storeId: String = "", var shippingMethod: String = "1", var registerDaysAgo: Long = 0,
    var agreeflag: Int = 1, var addresses: MutableList<Address> = mutableListOf(),
    var basket: LinkedHashMap<String, Int> = LinkedHashMap(), var coupons: MutableList<String> = mutableListOf(),
    var orders: MutableList<Order> = mutableListOf(), var referralCode: String? = null, var referredBy: String? = null)
internal class Seed(val zone: String = "UTC", val webBase: String = "", val tbGoogleSwitch: String = "TB",
    val nearDistanceKm: Double = 1.0, val cities: List<City> = listOf(), val excludedZips: List<String> = listOf(),
    val stores: List<Store> = listOf(), val categories: List<Category> = listOf(), val products: List<Product> = listOf(),
    val recycleBag: Product = Product(), val cartRules: JsonObject = JsonObject(), val banners: List<Banner> = listOf(),
    val coupons: List<Coupon> = listOf(), val members: MutableList<Member> = mutableListOf(), val mgm: JsonObject = JsonObject(),
    val contents: List<JsonObject> = listOf(), val appVersions: JsonObject = JsonObject(),
    val maintenance: JsonObject = JsonObject(), val remoteConfig: JsonObject = JsonObject())

private val random = SecureRandom()
private fun key() = UUID.randomUUID().toString().replace("-", "")

internal class Session(val member: Member) {
    val token = key(); val accessToken = key(); val refreshToken = key(); val skey = key()
    var cookie = key(); var cookieExpired = false
}

private class Place(val address: String, val district: District)

internal class Shop(seedJson: String, private val image: (String) -> String) {
    private val gson = Gson()
    private val seed: Seed = gson.fromJson(seedJson, Seed::class.java)
    private val zone = ZoneId.of(seed.zone)
    private val started = System.currentTimeMillis()
    val sessions = mutableListOf<Session>()
    val codes = mutableMapOf<String, Pair<String, Long>>()
    private val csrfTokens = mutableSetOf<String>()
    val jspLogs = mutableListOf<JsonObject>()
    val notifyRegistrations = mutableListOf<JsonObject>()
    val remoteOverrides = mutableMapOf<String, String>()
    val imageNames: Set<String> = (seed.banners.map { "banner-${it.id}" } + seed.products.map { "product-${it.no}" } +
        seed.categories.map { "category-${it.id}" } + seed.coupons.map { "coupon-${it.id}" } + seed.stores.map { "store-${it.id}" } +
        WATERMARKS.map { "watermark-$it" } + "product-${seed.recycleBag.no}").toSet()

    private enum class Auth { OPEN, GUEST, MEMBER }
    private class Route(val auth: Auth, val run: (Req, Session?) -> Any)

    fun answer(r: Req): Any? {
        val route = routes[r.path] ?: return null
        if (route.auth == Auth.OPEN) return route.run(r, null)
        val token = r.header("qc-Auth")
        val s = sessions.find { token.isNotEmpty() && it.token == token }
        if (s == null && (token.isNotEmpty() || route.auth == Auth.MEMBER)) return fail("401", "登入逾時，請重新登入")
        if (s != null && (s.cookieExpired || r.header("CC-Auth") != s.cookie)) return fail("440", "Session expired")
        return route.run(r, s)
    }

    // ---- envelope, time, places
    private fun ok(data: Any?, reason: String = "success") = mapOf("code" to "200", "reason" to reason, "data" to data)
    private fun okMgm(data: Any) = mapOf("code" to "200", "message" to "success", "data" to data)
    private fun fail(code: String, reason: String, data: Any? = null) = mapOf("code" to code, "reason" to reason, "data" to data)
    private fun rows(list: List<Any>) = mapOf("rows" to list)
    private fun <T> only(on: Boolean, list: () -> List<T>) = if (on) list() else listOf()

    private fun at(minutesAgo: Long): ZonedDateTime = Instant.ofEpochMilli(started - minutesAgo * 60000).atZone(zone)
    private fun fmt(t: ZonedDateTime, pattern: String = "yyyy/MM/dd HH:mm") = t.format(DateTimeFormatter.ofPattern(pattern))
    private fun maintaining(): Boolean {
        val m = seed.maintenance
        if (m.get("underConstruction")?.asBoolean != true) return false
        val f = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
        val now = LocalDateTime.now(zone)
        return now >= LocalDateTime.parse(m.get("underConstructionPeriodStart").asString, f) &&
            now < LocalDateTime.parse(m.get("underConstructionPeriodEnd").asString, f)
    }
    fun remoteConfig(): Map<String, String> = linkedMapOf("jsp_maintenance" to gson.toJson(ok(seed.maintenance, ""))).apply {
        seed.remoteConfig.entrySet().forEach { (k, v) -> put(k, if (v.isJsonPrimitive) v.asString else v.toString()) }
        putAll(remoteOverrides)
    }

    private fun locate(address: String?): Place? {
        if (address.isNullOrBlank()) return null
        val text = address.replace('臺', '台')
        val city = seed.cities.find { text.contains(it.name) }
        val d = (city?.districts ?: seed.cities.flatMap { it.districts }).find { text.contains(it.name) } ?: return null
        return Place(address, d)
    }
    private fun km(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = Math.PI / 180
        val h = sin((bLat - aLat) * r / 2).let { it * it } + cos(aLat * r) * cos(bLat * r) * sin((bLng - aLng) * r / 2).let { it * it }
        return 2 * 6371.0 * asin(sqrt(h))
    }
    private fun km(s: Store, p: Place) = km(s.lat, s.lng, p.district.lat, p.district.lng)
    private fun round2(d: Double) = Math.round(d * 100) / 100.0
    private fun delivers(s: Store, p: Place) = !s.offline && p.district.zip !in seed.excludedZips && km(s, p) <= s.radiusKm
    private fun recommend(p: Place) = seed.stores.filter { delivers(it, p) }.minByOrNull { km(it, p) }
    private fun status(s: Store): String {
        if (s.offline) return "offline"
        val t = LocalTime.now(zone)
        return if (s.h24 || (t >= LocalTime.parse(s.open) && t < LocalTime.parse(s.close))) "open" else "closed"
    }
    private fun etaMinutes(s: Store, lat: Double?, lng: Double?): Int? = if (status(s) != "open") null
        else s.baseMinutes + if (lat == null || lng == null) 0 else ceil(km(s.lat, s.lng, lat, lng) * 4).toInt()
    private fun store(id: String?) = seed.stores.find { it.id == id }
    private fun product(no: String?) = seed.products.find { it.no == no }
    private fun member(mobile: String?) = seed.members.find { it.mobile == mobile }
    private fun rule(name: String) = seed.cartRules.get(name)?.asInt ?: 0
    private fun defaultAddress(m: Member?) = m?.addresses?.let { a -> a.find { it.isDefault } ?: a.firstOrNull() }

    // ---- members
    fun open(m: Member) = Session(m).also { sessions += it }
    fun openFor(mobile: String) = loginData(open(member(mobile) ?: error("no member $mobile")))
    private fun loginData(s: Session) = mapOf("qc-Auth" to s.token, "cookie" to s.cookie, "access_token" to s.accessToken,
        "customerNo" to s.member.customerNo, "expires_in" to 3600, "refresh_token" to s.refreshToken, "skey" to s.skey, "uuid" to s.member.uuid)
    private fun csrfOk(token: String, required: Boolean) = if (token.isEmpty()) !required else csrfTokens.remove(token)
    private fun codeOk(mobile: String, code: String) =
        codes[mobile]?.let { it.first == code && System.currentTimeMillis() - it.second < 10 * 60000 } == true
    private fun newCookie(s: Session?): Any {
        s ?: return fail("401", "登入逾時，請重新登入")
        s.cookie = key(); s.cookieExpired = false
        return ok(mapOf("cookie" to s.cookie))
    }

    private fun profile(m: Member) = mapOf("uuid" to m.uuid, "login" to m.mobile, "name" to m.name, "mobile" to m.mobile,
        "email" to m.email, "birthday" to m.birthday, "twid" to m.twid, "city" to m.city, "district" to m.district,
        "address" to m.address, "zipcode" to m.zipcode, "carriertype" to "", "carrierid" to "", "bindstatus" to 0, "linkcode" to "",
        "isvip" to 0, "isupdateaccount" to 0, "loyaltylogin" to m.mobile, "printflag" to 0, "detailflag" to 0,
        "shareprofileflag" to 1, "agreeflag" to m.agreeflag, "FB" to "", "GG" to "", "LI" to "", "AP" to "", "gid" to "",
        "registertime" to fmt(at(m.registerDaysAgo * 1440), "yyyy-MM-dd HH:mm:ss"), "isactive" to 1, "isemployee" to 0,
        "offlineLMS" to 0, "vipLevel" to m.vipLevel, "hkPoint" to m.hkPoint, "isop" to 0, "opPoint" to 0.0)

    private fun addressInfo(m: Member, a: Address, asReceiver: Boolean): Map<String, Any> {
        val home = locate(a.address)?.let { recommend(it) }
        val created = fmt(at(m.registerDaysAgo * 1440))
        return mapOf("address" to a.address, "addressId" to a.id, "adjustedAddress" to a.address, "companyName" to "",
            "creationDate" to created, "defaultStoreId" to (home?.id ?: ""), "defaultStoreName" to (home?.name ?: ""),
            "deliveryIsElevator" to a.elevator, "deliveryNote" to a.note, "deliveryPoint" to "1",
            "deliveryPointValue" to (if (asReceiver) "1" else 1), "firstName" to a.fullName.drop(1), "floor" to a.floor,
            "fullName" to a.fullName, "isDefault" to a.isDefault, "jobTitle" to "", "lastModified" to created,
            "lastName" to a.fullName.take(1), "phone" to a.phone, "salutation" to "", "secondName" to "", "tag" to a.tag,
            "tbGoogleSwitch" to seed.tbGoogleSwitch,
            "AddressUuid" to UUID.nameUUIDFromBytes((m.customerNo + a.id).toByteArray()).toString())
    }

    private fun register(r: Req): Any {
        val mobile = r.b("login")
        if (!MOBILE.matches(mobile)) return fail("602", "手機號碼格式錯誤")
        if (member(mobile) != null) return fail("601", "此手機號碼已註冊，請直接登入")
        if (!PASSWORD.matches(r.b("password"))) return fail("603", "密碼格式錯誤，需含英文大小寫及數字至少8碼")
        if (r.b("name").isBlank()) return fail("400", "請輸入姓名")
        if (r.b("shareprofileflag") != "1") return fail("400", "您需同意使用者條款才可進行註冊。")
        val city = seed.cities.find { it.id == r.b("city") }
        val district = city?.districts?.find { it.id == r.b("district") }
        val m = Member(mobile, r.b("password"), r.b("name"), r.b("email"), r.b("birthday"), r.b("twid"), city?.name ?: "",
            district?.name ?: "", r.b("address"), district?.zip ?: "", "C%07d".format(seed.members.size + 1),
            UUID.randomUUID().toString(), agreeflag = r.b("agreeflag").toIntOrNull() ?: 0,
            referredBy = r.b("invite_code").takeIf { c -> seed.members.any { it.referralCode == c } })
        seed.members += m
        return ok(loginData(open(m)), "註冊成功")
    }

    private fun rewards(m: Member): Any {
        val amount = seed.mgm.get("rewardAmount")?.asInt ?: 0
        val list = seed.members.filter { m.referralCode != null && it.referredBy == m.referralCode }.map { f ->
            val first = f.orders.filter { it.status != 40 }.maxByOrNull { it.minutesAgo }
            mapOf("referredName" to f.name.take(1) + "O".repeat(maxOf(0, f.name.length - 1)),
                "referredPhoneNum" to f.mobile.take(4) + "***" + f.mobile.takeLast(3),
                "orderTime" to (first?.let { fmt(at(it.minutesAgo)) } ?: ""), "rewardAmount" to amount,
                "rewardStatus" to when { f.orders.any { it.status == 30 } -> 1; first != null -> 3; else -> 2 })
        }
        val success = list.count { it["rewardStatus"] == 1 }
        return okMgm(mapOf("statistics" to mapOf("successCount" to success, "totalReward" to success * amount), "rewards" to list))
    }

    // ---- catalogue and home
    private fun watermark(p: Product) = WATERMARKS.flatMap { a ->
        val on = a in p.watermarks
        listOf("${a}Visible" to on, "${a}ImageUrl" to if (on) image("watermark-$a") else "")
    }.toMap()
    private fun productRow(p: Product, m: Member?, imageKey: String): Map<String, Any> {
        val c = seed.categories.find { it.id == p.category }
        return mapOf(imageKey to image("product-${p.no}"), "itemName" to p.name, "item_name" to p.name, "itemSpec" to p.spec,
            "categoryId" to p.category, "categoryName" to (c?.name ?: ""), "price" to p.price, "productNumber" to p.no,
            "salesPrice" to p.salesPrice, "count" to (m?.basket?.get(p.no) ?: 0), "main_categoryId" to p.category,
            "main_category" to (c?.name ?: ""), "watermark" to watermark(p),
            "productPromotions" to p.promotions.map { mapOf("calloutMsg" to it.callout, "promotionId" to it.id, "promotionName" to it.name) })
    }
    private fun frequent(m: Member?, sold: List<Product>): List<Any> {
        val qty = mutableMapOf<String, Int>()
        m?.orders?.filter { it.status != 40 }?.forEach { o -> o.items.forEach { (no, n) -> qty.merge(no, n, Int::plus) } }
        return sold.filter { (qty[it.no] ?: 0) > 0 }.sortedByDescending { qty[it.no] }.map { productRow(it, m, "image") }
    }
    private fun couponOpen(c: Coupon) = c.startDays <= 0 && c.endDays > 0

    private fun home(r: Req, s: Session?, part: Int): Any {
        val st = store(r.q("storeId")) ?: return fail("404", "查無此門市")
        val m = s?.member
        val sold = seed.products.filter { it.soldAt(st.id) }
        val lat = r.q("current_latitude").toDoubleOrNull()
        val lng = r.q("current_longitude").toDoubleOrNull()
        val home = locate(defaultAddress(m)?.address)?.district
        val eta = when {
            lat != null && lng != null -> etaMinutes(st, lat, lng)
            r.q("passEstimatedFastestArrivalTime") == "true" -> etaMinutes(st, home?.lat, home?.lng)
            else -> null
        }
        return ok(mapOf("APPInfo" to mapOf("underConstration" to maintaining()),
            "bannerInfo" to rows(only(part != 2) { seed.banners.filter { it.stores?.contains(st.id) ?: true }.map {
                mapOf("image" to image("banner-${it.id}"), "name" to it.name, "url" to seed.webBase + it.url, "redirectType" to it.redirectType) } }),
            "categoryInfo" to rows(only(part != 2) { seed.categories.map { mapOf("categoryId" to it.id, "categoryName" to it.name,
                "image" to image("category-${it.id}"), "url" to "${seed.webBase}/category/product/${it.id}") } }),
            "couponPomotionInfo" to rows(only(part != 2) { seed.coupons.filter { it.promo && couponOpen(it) }.map { mapOf(
                "image" to image("coupon-${it.id}"), "imageDesc" to it.title, "url" to "${seed.webBase}/coupon", "redirectType" to "1") } }),
            "nearbyShopInfo" to rows(listOf(mapOf("address" to st.address, "id" to st.id, "latitude" to "${st.lat}",
                "longitude" to "${st.lng}", "name" to st.name, "sstType" to 1, "zip" to st.zip))),
            "popCategoriesList" to rows(only(part != 1) { seed.categories.filter { it.popular }.map { c -> mapOf("id" to c.id,
                "image" to image("category-${c.id}"), "name" to c.name, "promoCategory" to c.promo,
                "productList" to sold.filter { it.category == c.id }.map { productRow(it, m, "images") }) } }),
            "shippingStatus" to (status(st) == "open"),
            "userInfo" to mapOf("frequentlyPurchasedList" to rows(only(part != 2) { frequent(m, sold) })),
            "estimated_fastest_arrival_time" to (eta ?: 0), "tbGoogleSwitch" to seed.tbGoogleSwitch))
    }

    private fun info(r: Req, s: Session?): Any {
        val m = s?.member
        val given = r.q("address").takeIf { it.isNotBlank() }
        val addr = given ?: defaultAddress(m)?.address
        val p = locate(addr)
        val rec = p?.let { recommend(it) }
        var chosen = store(m?.storeId)
        var valid = true
        var error = ""
        when {
            addr == null -> {}
            p == null -> { valid = false; error = "無法辨識此地址，請重新輸入" }
            chosen != null && delivers(chosen, p) -> {}
            else -> {
                if (chosen != null || rec == null) {
                    valid = false
                    error = rec?.let { "原門市無法配送至此地址，已為您更換為${it.name}" } ?: "此地址不在配送範圍內"
                }
                chosen = rec
                if (m != null && rec != null) m.storeId = rec.id
            }
        }
        val shown = chosen.takeIf { p != null || addr == null }
        val near = only(p != null && r.q("getNearbystoreInfo") != "false") {
            seed.stores.filter { km(it, p!!) <= it.radiusKm }.sortedBy { km(it, p!!) } }
        val receiver = m?.addresses?.find { it.address == addr }
        return ok(mapOf("APPInfo" to mapOf("underConstration" to maintaining()), "cart" to cart(m),
            "nearbyShopInfo" to mapOf(
                "rows" to near.map { mapOf("address" to it.address, "id" to it.id, "latitude" to it.lat, "longitude" to it.lng,
                    "name" to it.name, "sstType" to "1", "zip" to it.zip) },
                "query" to mapOf("longitude" to (p?.district?.lng ?: 0.0), "latitude" to (p?.district?.lat ?: 0.0),
                    "address" to (addr ?: ""), "postalCode" to (p?.district?.zip ?: "")),
                "recommandAddressType" to if (given != null) 1 else if (addr != null) 2 else 0,
                "recommandReceiverAddress" to (if (shown != null) addr ?: "" else ""),
                "recommandStoreId" to (shown?.id ?: ""), "recommandStoreName" to (shown?.name ?: "")),
            "shippingInfo" to rows(only(r.q("passShippingInfo") != "false") { ongoing(m).map { shipping(it, true) } }),
            "storeStatus" to (shown?.let { status(it) } ?: ""),
            "storeInfo" to mapOf("storeId" to (shown?.id ?: ""), "storeName" to (shown?.name ?: ""), "isValid" to valid, "errorMsg" to error),
            "tbGoogleSwitch" to seed.tbGoogleSwitch,
            "receiver" to receiver?.let { mapOf("receiverAddressId" to it.id, "receiverAddressInfo" to addressInfo(m, it, true)) }))
    }

    private fun nearby(r: Req): Any {
        val p = locate(r.q("address")) ?: return fail("400", "無法辨識此地址，請重新輸入")
        val block = p.district.zip in seed.excludedZips
        val delivery = r.q("shippingModel") != "2"
        val list = seed.stores.filter { !delivery || (!block && km(it, p) <= it.radiusKm) }.sortedBy { km(it, p) }.map {
            mapOf("24h" to it.h24, "address" to it.address, "c_Storetype" to "QC", "c_sst_type" to "1", "distance" to round2(km(it, p)),
                "estimationTime" to (etaMinutes(it, p.district.lat, p.district.lng)?.let { n -> "${n}分鐘" } ?: "目前無法配送"),
                "id" to it.id, "latitude" to it.lat, "longitude" to it.lng, "name" to it.name,
                "shipmentCost" to if (delivery) it.shipmentCost else 0)
        }
        return ok(mapOf("page" to 1, "per_page" to list.size, "rows" to list, "total" to list.size, "query" to mapOf(
            "address" to p.address, "adjusted_address" to p.address, "block" to block, "district" to p.district.name,
            "latitude" to p.district.lat, "longitude" to p.district.lng, "postalCode" to p.district.zip)))
    }

    private fun eta(r: Req): Any {
        val st = store(r.q("storeId")) ?: return fail("404", "查無此門市")
        var lat = r.q("current_latitude").toDoubleOrNull()
        var lng = r.q("current_longitude").toDoubleOrNull()
        if (lat == null || lng == null) locate(r.q("address"))?.let { lat = it.district.lat; lng = it.district.lng }
        return ok(mapOf("estimated_fastest_arrival_time" to etaMinutes(st, lat, lng)))
    }

    private fun chkDistance(r: Req): Any {
        val p = locate(r.q("current_addr")) ?: return fail("400", "無法辨識此地址，請重新輸入")
        val lat = r.q("lat").toDoubleOrNull()
        val lng = r.q("lng").toDoubleOrNull()
        if (lat == null || lng == null) return fail("400", "缺少目前位置")
        val d = round2(km(p.district.lat, p.district.lng, lat, lng))
        val near = d <= seed.nearDistanceKm
        return ok(mapOf("status" to near, "message" to if (near) "" else "所選地址離你現在位置好像有點距離喔", "distance" to d))
    }

    // ---- basket, orders, coupons
    private fun cart(m: Member?) = mapOf("count" to (m?.basket?.values?.sum() ?: 0),
        "productCount" to (m?.basket?.map { (no, n) -> mapOf("count" to n, "productNo" to no) } ?: listOf()),
        "pickonStoreThreshold" to rule("pickonStoreThreshold"), "bonusThreshold" to rule("bonusThreshold"), "clpeRatio" to rule("clpeRatio"))

    private fun changeBasket(r: Req, m: Member, mode: Char): Any {
        val p = product(r.b("productId")) ?: return fail("404", "查無此商品")
        if (mode == 'r') return if (m.basket.remove(p.no) != null) ok(mapOf<String, Any>()) else fail("404", "購物車中無此商品")
        val storeId = r.b("storeId").ifEmpty { m.storeId }
        if (store(storeId) == null || !p.soldAt(storeId)) return fail("400", "此門市無販售此商品")
        val q = r.b("quantity").toIntOrNull() ?: return fail("400", "數量錯誤")
        if (mode == 'a' && q < 1) return fail("400", "數量錯誤")
        val n = if (mode == 'a') (m.basket[p.no] ?: 0) + q else q
        if (n > p.maxQty) return fail("400", "${p.name}每次最多購買${p.maxQty}件")
        if (n <= 0) m.basket.remove(p.no) else m.basket[p.no] = n
        return ok(mapOf<String, Any>())
    }

    private fun cc(o: Order) = "CC" + o.no.drop(1)
    private fun total(o: Order): Int {
        val sum = o.items.entries.sumOf { (no, n) -> (product(no)?.salesPrice ?: 0) * n }
        return sum + if (o.shippingModel == "1" && sum < rule("freeShippingAmount")) store(o.store)?.shipmentCost ?: 0 else 0
    }
    private fun ongoing(m: Member?) = m?.orders?.filter { it.status == 20 } ?: listOf()
    private fun shipping(o: Order, full: Boolean): Map<String, Any> {
        val due = at(o.minutesAgo).plusMinutes((store(o.store)?.baseMinutes ?: 30).toLong())
        val row = mapOf("order_no" to o.no, "sfcc_transaction_no" to cc(o), "shipping_model_id" to o.shippingModel,
            "delivery_datetime" to fmt(due), "ship_status" to SHIP[o.status]!!, "estimated_delivery_time" to due.toEpochSecond())
        return if (!full) row else row + mapOf("order_id" to o.no.filter(Char::isDigit).toInt(), "picking_status" to "8",
            "order_tracking_url" to "${seed.webBase}/order/detail/${cc(o)}", "ship_status_id" to "22")
    }
    private fun orderRow(m: Member, o: Order, i: Int): Map<String, Any> {
        val t = at(o.minutesAgo)
        val st = store(o.store)
        return mapOf("account" to m.mobile, "amount" to total(o), "can_repay" to (o.payment == 15 && o.status == 10), "code" to "",
            "delivery_date" to fmt(t, "yyyy-MM-dd"), "ecorder_id" to i + 1, "id" to o.no.filter(Char::isDigit).toInt(),
            "invoice_no" to (if (o.status == 30) "AB" + o.no.takeLast(8) else ""), "order_amount" to total(o),
            "order_date" to fmt(t, "yyyy-MM-dd"), "order_delivery_id" to (o.shippingModel.toIntOrNull() ?: 1),
            "order_delivery_name" to (if (o.shippingModel == "1") "外送" else "門市自取"), "order_item_qty" to o.items.values.sum(),
            "order_no" to o.no, "order_status_id" to o.status, "order_status_name" to STATUS[o.status]!!, "order_time" to fmt(t, "HH:mm"),
            "payment_status_id" to o.payment, "payment_status_name" to if (o.payment == 15) "待付款" else "已付款",
            "payment_type_id" to 1, "payment_type_name" to "信用卡",
            "payment_url" to (if (o.payment == 15) "${seed.webBase}/order/pay/${cc(o)}" else ""), "receiver_name" to m.name,
            "sfcc_transaction_no" to cc(o), "ship_status" to SHIP[o.status]!!, "shipping_status_id" to o.status,
            "shipping_status_name" to SHIP[o.status]!!, "store_id" to (st?.id?.toIntOrNull() ?: 0),
            "store_img_url" to image("store-${o.store}"), "store_name" to (st?.name ?: ""))
    }
    private fun orders(r: Req, m: Member): Any {
        val a = runCatching { LocalDate.parse(r.q("startDate")) }.getOrNull()
        val b = runCatching { LocalDate.parse(r.q("endDate")) }.getOrNull()
        if (a == null || b == null) return fail("400", "日期格式錯誤")
        val range = a..b
        val page = maxOf(1, r.q("currentPage").toIntOrNull() ?: 1)
        val per = maxOf(1, r.q("perPage").toIntOrNull() ?: 20)
        val all = m.orders.sortedBy { it.minutesAgo }.filter { at(it.minutesAgo).toLocalDate() in range }
        return ok(mapOf("page" to page, "per_page" to per, "total" to all.size, "dispatchData" to listOf<Any>(),
            "finishedData" to listOf<Any>(), "rows" to all.drop((page - 1) * per).take(per).mapIndexed { i, o -> orderRow(m, o, i) }))
    }
    private fun reorder(r: Req, m: Member): Any {
        val o = m.orders.find { cc(it) == r.b("ccOrderNo") || it.no == r.b("ccOrderNo") } ?: return fail("404", "查無此訂單")
        val st = store(m.storeId) ?: store(o.store) ?: return fail("404", "查無此門市")
        val back = o.items.filter { (no, _) -> product(no)?.soldAt(st.id) == true }
        if (back.isEmpty()) return fail("400", "訂單中的商品目前皆無法購買")
        m.storeId = st.id
        back.forEach { (no, n) -> m.basket[no] = min((m.basket[no] ?: 0) + n, product(no)!!.maxQty) }
        val items = m.basket.mapNotNull { (no, n) -> product(no)?.let { it to n } }
        val sum = items.sumOf { (p, n) -> p.salesPrice * n }
        val ship = if (m.shippingMethod == "1" && sum < rule("freeShippingAmount")) st.shipmentCost else 0
        val bag = seed.recycleBag
        return ok(mapOf("discount" to 0, "discountList" to listOf<Any>(), "orderTotal" to sum + ship + bag.price,
            "productTotal" to sum, "shippingTotal" to ship, "storeId" to st.id, "totalqtyCount" to items.sumOf { it.second },
            "shippingMethod" to mapOf("freeShippingAmount" to rule("freeShippingAmount"), "pickOnStoreAmount" to rule("pickOnStoreAmount")),
            "recycleBag" to mapOf("basePrice" to bag.price, "image" to image("product-${bag.no}"), "itemName" to bag.name,
                "itemSpec" to bag.spec, "nonAdjustedPrice" to bag.price, "price" to bag.price, "productId" to bag.no),
            "productItems" to items.map { (p, n) -> mapOf("basePrice" to p.price, "c_maxOrderQuantity" to p.maxQty,
                "image" to image("product-${p.no}"), "itemId" to "item-${p.no}", "itemName" to p.name, "itemOutofstockAction" to 1,
                "itemSpec" to p.spec, "main_category" to (seed.categories.find { it.id == p.category }?.name ?: ""),
                "nonAdjustedPrice" to p.price * n, "price" to p.salesPrice * n, "productId" to p.no,
                "productPromotions" to p.promotions.map { it.name }, "qty" to n) }), "再次購買商品已加入購物車")
    }

    private fun ticket(c: Coupon, m: Member?): Map<String, Any> {
        val start = at(c.startDays * -1440)
        val end = at(c.endDays * -1440)
        val owner = m?.coupons?.contains(c.id) == true
        val soldOut = c.issued >= c.quantity
        return mapOf("id" to c.id, "couponName" to c.name, "lastWord" to "剩餘${maxOf(0, c.quantity - c.issued)}張",
            "couponCode" to c.code, "couponStartDate" to fmt(start), "couponEndDate" to fmt(end), "showEndtime" to true,
            "showStatus" to true, "drawCouponStartDate" to fmt(start), "drawCouponEndDate" to fmt(end),
            "dateDesc" to "${fmt(start, "yyyy/MM/dd")} - ${fmt(end, "yyyy/MM/dd")}", "couponTitle" to c.title,
            "couponDescription" to c.description, "couponBottomDescription" to c.bottom, "applicableToEveryone" to c.everyone,
            "isIssuedAll" to soldOut, "status" to if (c.endDays > 0) "1" else "0",
            "viewStatus" to when { owner -> "owned"; soldOut -> "soldOut"; else -> "available" }, "isOwner" to owner)
    }
    private fun takeCoupon(r: Req, m: Member): Any {
        val c = seed.coupons.find { it.id == r.b("couponId") } ?: return fail("404", "查無此優惠券")
        fun result(msg: String) = mapOf("error" to (msg != "領取成功"), "message" to msg, "isIssuedAll" to (c.issued >= c.quantity),
            "isOwner" to (c.id in m.coupons))
        val refusal = when {
            c.id in m.coupons -> "您已領取過此優惠券"
            !couponOpen(c) -> "不在領取期間"
            c.issued >= c.quantity -> "優惠券已全數領取完畢"
            else -> null
        }
        if (refusal != null) return fail("400", refusal, result(refusal))
        m.coupons += c.id
        c.issued++
        return ok(result("領取成功"))
    }

    // ---- the routes: path relative to the base URL -> who may call it, and the answer
    private val routes: Map<String, Route> = mapOf(
        "${QS}CSRF-Generate" to Route(Auth.OPEN) { _, _ ->
            ok(mapOf("tokenName" to "csrf_token", "token" to key().also { csrfTokens += it })) },
        "${QS}Api-ocaSendCode" to Route(Auth.OPEN) { r, _ ->
            val mobile = r.b("mobile")
            when {
                !csrfOk(r.q("csrf_token"), r.b("checkCSRF") == "true") -> fail("403", "驗證逾時，請重新操作")
                !MOBILE.matches(mobile) -> fail("400", "手機號碼格式錯誤")
                else -> {
                    val code = "%06d".format(random.nextInt(1000000))
                    codes[mobile] = code to System.currentTimeMillis()
                    println("[api-server] verification code for $mobile: $code")
                    ok(mapOf<String, Any>(), "驗證碼已發送")
                }
            } },
        "${QS}Api-ocaVerifyCode" to Route(Auth.OPEN) { r, _ ->
            if (codeOk(r.b("mobile"), r.b("code"))) ok(mapOf<String, Any>()) else fail("400", "驗證碼錯誤，請重新輸入") },
        "${QS}Api-ocaLogin" to Route(Auth.OPEN) { r, _ ->
            val m = member(r.q("username"))
            when {
                !csrfOk(r.q("csrf_token"), r.q("checkCSRF") == "true") -> fail("403", "驗證逾時，請重新操作")
                m == null -> fail("404", "此手機號碼尚未註冊")
                m.password != r.q("password") -> fail("400", "帳號或密碼錯誤")
                !codeOk(m.mobile, r.q("code")) -> fail("400", "驗證碼錯誤或已過期")
                else -> { codes.remove(m.mobile); ok(loginData(open(m)), "登入成功") }
            } },
        "${QS}Api-ocaRegister" to Route(Auth.OPEN) { r, _ -> register(r) },
        "${QS}Api-checkAccountExists" to Route(Auth.OPEN) { r, _ ->
            if (member(r.b("login")) != null) ok(mapOf<String, Any>()) else fail("404", "此手機號碼尚未註冊") },
        "${QS}Api-ocaResetpwd" to Route(Auth.OPEN) { r, _ ->
            val m = member(r.q("account"))
            when {
                m == null -> fail("404", "此手機號碼尚未註冊")
                !codeOk(m.mobile, r.q("code")) -> fail("400", "驗證碼錯誤或已過期")
                !PASSWORD.matches(r.q("password")) -> fail("400", "密碼格式錯誤，需含英文大小寫及數字至少8碼")
                else -> { m.password = r.q("password"); codes.remove(m.mobile); ok(mapOf<String, Any>(), "密碼已重設") }
            } },
        "${QS}Api-ocaLogout" to Route(Auth.OPEN) { r, _ ->
            if (sessions.removeIf { it.accessToken == r.q("access_token") }) ok(null, "已登出") else fail("401", "尚未登入") },
        "${QS}Api-refreshSession" to Route(Auth.OPEN) { r, _ ->
            newCookie(sessions.find { r.header("qc-Auth").isNotEmpty() && it.token == r.header("qc-Auth") }) },
        "${QS}Api-ocaRefreshToken" to Route(Auth.OPEN) { r, _ ->
            newCookie(sessions.find { r.q("refresh_token").isNotEmpty() && it.refreshToken == r.q("refresh_token") }) },
        "${QS}Api-getMemberProfile" to Route(Auth.MEMBER) { _, s -> ok(profile(s!!.member)) },
        "${QS}Api-getAddressesForCustomerFromCustomerList" to Route(Auth.MEMBER) { r, s ->
            val page = maxOf(1, r.q("page").toIntOrNull() ?: 1)
            val per = maxOf(1, r.q("per_page").toIntOrNull() ?: 20)
            val all = s!!.member.addresses
            ok(mapOf("page" to page, "per_page" to per, "total" to all.size,
                "rows" to all.drop((page - 1) * per).take(per).map { addressInfo(s.member, it, false) })) },
        "${QS}Api-getCityList" to Route(Auth.OPEN) { _, _ -> ok(rows(seed.cities.map { mapOf("id" to it.id, "name" to it.name) })) },
        "${QS}Api-getDistrictList" to Route(Auth.OPEN) { r, _ ->
            seed.cities.find { it.id == r.q("cityId") }?.let { c -> ok(rows(c.districts.map { mapOf("id" to it.id, "name" to it.name) })) }
                ?: fail("404", "查無此縣市") },
        "${QS}Api-info" to Route(Auth.GUEST) { r, s -> info(r, s) },
        "${QS}Api-homepage" to Route(Auth.GUEST) { r, s -> home(r, s, 0) },
        "${QS}Api-homepage1" to Route(Auth.GUEST) { r, s -> home(r, s, 1) },
        "${QS}Api-homepage2" to Route(Auth.GUEST) { r, s -> home(r, s, 2) },
        "${QS}Api-shippingInfo" to Route(Auth.MEMBER) { _, s ->
            ok(mapOf("shippingInfo" to rows(ongoing(s!!.member).map { shipping(it, false) }))) },
        "${QS}Api-estimatedFastestArrivalTime" to Route(Auth.GUEST) { r, _ -> eta(r) },
        "${QS}Api-chkDistance" to Route(Auth.GUEST) { r, _ -> chkDistance(r) },
        "${QS}Api-qcExcludeZipCode" to Route(Auth.OPEN) { _, _ -> ok(mapOf("qcExcludeZipCode" to seed.excludedZips)) },
        "${QS}Api-getNearByStores" to Route(Auth.GUEST) { r, _ -> nearby(r) },
        "${QS}Api-updStoreId" to Route(Auth.MEMBER) { r, s ->
            val m = s!!.member
            val st = store(r.b("storeId"))
            when {
                st == null -> fail("404", "查無此門市")
                st.offline -> fail("400", "${st.name}暫停營業")
                else -> {
                    val gone = m.basket.keys.filter { product(it)?.soldAt(st.id) != true }
                    gone.forEach { m.basket.remove(it) }
                    m.storeId = st.id
                    ok(mapOf("deleteItem" to gone, "storeId" to st.id))
                }
            } },
        "${QS}Api-updShippingMethod" to Route(Auth.MEMBER) { r, s ->
            if (r.b("id") !in listOf("1", "2")) fail("400", "配送方式錯誤")
            else { s!!.member.shippingMethod = r.b("id"); ok(mapOf<String, Any>()) } },
        "${QS}Api-addItemToBasket" to Route(Auth.MEMBER) { r, s -> changeBasket(r, s!!.member, 'a') },
        "${QS}Api-updItemInBasket" to Route(Auth.MEMBER) { r, s -> changeBasket(r, s!!.member, 'u') },
        "${QS}Api-removeItemFromBasket" to Route(Auth.MEMBER) { r, s -> changeBasket(r, s!!.member, 'r') },
        "${QS}Api-reOrder" to Route(Auth.MEMBER) { r, s -> reorder(r, s!!.member) },
        "${OMS}orders/list" to Route(Auth.MEMBER) { r, s -> orders(r, s!!.member) },
        "${QS}Coupon-couponList" to Route(Auth.GUEST) { _, s -> ok(seed.coupons.filter(::couponOpen).map { ticket(it, s?.member) }) },
        "${QS}Coupon-myCoupons" to Route(Auth.MEMBER) { r, s ->
            val mine = seed.coupons.filter { it.id in s!!.member.coupons }
            ok(mine.filter { when (r.q("status")) { "1" -> it.endDays > 0; "2" -> it.endDays <= 0; else -> true } }.map { ticket(it, s!!.member) }) },
        "${QS}Coupon-getCouponTicket" to Route(Auth.MEMBER) { r, s -> takeCoupon(r, s!!.member) },
        "${OMS}mgm/get-referral-code" to Route(Auth.MEMBER) { _, s ->
            val m = s!!.member
            val code = m.referralCode ?: generateSequence { (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") }
                .first { c -> seed.members.none { it.referralCode == c } }
            m.referralCode = code
            okMgm(mapOf("referralCode" to code)) },
        "${OMS}mgm/statistics-rewards" to Route(Auth.MEMBER) { _, s -> rewards(s!!.member) },
        "${QS}Api-checkShopinfoVersion" to Route(Auth.OPEN) { _, _ -> ok(seed.appVersions) },
        "${QS}Api-appInfo" to Route(Auth.OPEN) { _, _ -> ok(seed.maintenance) },
        "${QS}Api-Content" to Route(Auth.OPEN) { r, _ ->
            seed.contents.find { it.get("id")?.asString == r.q("contentassetId") }?.let {
                ok(mapOf("content" to it.get("html").asString, "contentassetId" to it.get("id").asString, "name" to it.get("name").asString))
            } ?: fail("404", "查無此內容") },
        "${OMS}logjsprec" to Route(Auth.OPEN) { r, _ -> jspLogs += r.body; ok(null) },
        "${OMS}notify/regist" to Route(Auth.OPEN) { r, _ ->
            if (r.b("token").isEmpty() || r.b("uuid").isEmpty()) fail("400", "缺少推播註冊資料") else {
                notifyRegistrations.removeIf { it.get("uuid")?.asString == r.b("uuid") }
                notifyRegistrations += r.body
                ok("registered")
            } },
        "remote-config" to Route(Auth.OPEN) { _, _ -> mapOf("code" to "200", "data" to remoteConfig()) },
        "twzipcode/get-citys" to Route(Auth.OPEN) { _, _ -> mapOf("data" to seed.cities.map { it.name }, "status" to 200) },
    )

    companion object {
        const val QS = "v1/qc-site/"
        const val OMS = "v1/qc/oms/"
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val WATERMARKS = listOf("cover", "calloutMsg", "brand", "mark", "discount")
        val MOBILE = Regex("^09\\d{8}$")
        val PASSWORD = Regex("^(?=.*?\\d)(?=.*?[a-z])(?=.*?[A-Z])[a-zA-Z0-9]{8,}$")
        val STATUS = mapOf(10 to "訂單成立", 20 to "配送中", 30 to "已完成", 40 to "已取消")
        val SHIP = mapOf(10 to "待出貨", 20 to "配送中", 30 to "已送達", 40 to "已取消")
    }
}
