/*
 * Bundles ten mutable properties, mostly nested info objects, into one data class whose equals,
 * hashCode and copy cover all of them.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class HomeData(
    var APPInfo: APPInfo,
    var bannerInfo: BannerInfo,
    var categoryInfo: CategoryInfo,
    var couponPomotionInfo: CouponPomotionInfo,
    var nearbyShopInfo: NearbyShopInfo,
    var popCategoriesList: PopCategoriesList,
    var shippingStatus: Boolean,
    var userInfo: UserInfo,
    var estimated_fastest_arrival_time: Int,
    var tbGoogleSwitch: String,
)
