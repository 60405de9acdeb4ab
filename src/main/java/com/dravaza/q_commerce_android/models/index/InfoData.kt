/*
 * Groups app, cart, nearby shop, shipping and store details, two strings, and a receiver that is
 * the only nullable field.
 */
package com.dravaza.q_commerce_android.models.index

data class InfoData(
    val APPInfo: APPInfo,
    val cart: Cart,
    val nearbyShopInfo: NearbyShopInfo,
    val shippingInfo: ShippingInfo,
    val storeStatus: String,
    val storeInfo: StoreInfo,
    val tbGoogleSwitch: String,
    val receiver: Recevier?
)
