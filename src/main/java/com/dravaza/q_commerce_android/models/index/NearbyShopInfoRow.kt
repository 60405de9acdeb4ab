/*
 * Immutable record of one shop: identity, address, zip and Double coordinates.
 */
package com.dravaza.q_commerce_android.models.index

data class NearbyShopInfoRow(
    val address: String,
    val id: String,
    val latitude: Double, val longitude: Double,
    val name: String, val sstType: String,
    val zip: String
)
