/*
 * Holds part of ShippingInfoRow's fields, without order_id, tracking URL, picking status or ship
 * status id.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfoRowData(
    val order_no: String,
    val sfcc_transaction_no: String,
    val shipping_model_id: String,
    val delivery_datetime: String,
    val estimated_delivery_time: Double,
    val ship_status: String
)
