/*
 * Describes one delivery row; every field is a non-null String except the integer logistics_id.
 */
package com.dravaza.q_commerce_android.models.index

data class DeliveryRow (
    val estimated_delivery_time: String,
    val logistics_id: Int,
    val order_id: String,
    val order_no: String,
    val order_tracking_url: String,
    val receiver_address: String,
    val storefront_name: String
)
