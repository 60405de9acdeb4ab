/*
 * Immutable location record: Float coordinates plus an address and postal code.
 */
package com.dravaza.q_commerce_android.models.index

data class NearbyShopInfoQuery(
    val longitude: Float,
    val latitude: Float,
    val address: String,
    val postalCode: String
)
