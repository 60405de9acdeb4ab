/*
 * Describes one shop, keeping latitude and longitude as Strings that need parsing before numeric
 * use.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class NearbyShopRow(
    var address: String,
    var id: String,
    var latitude: String,
    var longitude: String,
    var name: String,
    var sstType: Int,
    var zip: String
)
