/*
 * Holds an address, an adjusted address, a district and a postal code, latitude and longitude as
 * doubles, and a block flag.
 */
package com.dravaza.q_commerce_android.models.index

data class NearByStoresDataQuery(
    val address: String,
    val adjusted_address: String,
    val block: Boolean,
    val district: String,
    val latitude: Double,
    val longitude: Double,
    val postalCode: String
)
