/*
 * Immutable record of one nearby store's details.
 */
package com.dravaza.q_commerce_android.models.index

data class NearByStoresDataRow(
    val `24h`: Boolean,
    val address: String,
    val c_Storetype: String,
    val c_sst_type: String,
    val distance: Double,
    val estimationTime: String,
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val shipmentCost: Int
)
