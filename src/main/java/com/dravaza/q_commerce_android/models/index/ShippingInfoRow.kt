/*
 * Holds one order's shipping and picking fields; estimated_delivery_time is an Int here but a
 * Double in ShippingInfoRowData.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfoRow(
    val estimated_delivery_time: Int,
    val order_id: Int,
    val order_no: String,
    val order_tracking_url: String,
    val sfcc_transaction_no: String,
    val picking_status: String,
    val shipping_model_id: String,
    val ship_status: String,
    val ship_status_id: String,
    val delivery_datetime: String
)
