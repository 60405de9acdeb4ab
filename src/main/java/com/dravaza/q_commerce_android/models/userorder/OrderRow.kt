/*
 * Describes one order as flat, read-only, non-nullable fields covering order, payment, shipping
 * and store details, with order, payment and shipping statuses each kept as both a numeric id and
 * a name.
 */
package com.dravaza.q_commerce_android.models.userorder

/**
 * Dates, times and URLs stay plain strings and amounts are whole Ints, so any parsing or
 * formatting must happen where rows are used.
 */
data class OrderRow(
    val account: String,
    val amount: Int,
    val can_repay: Boolean,
    val code: String,
    val delivery_date: String,
    val ecorder_id: Int,
    val id: Int,
    val invoice_no: String,
    val order_amount: Int,
    val order_date: String,
    val order_delivery_id: Int,
    val order_delivery_name: String,
    val order_item_qty: Int,
    val order_no: String,
    val order_status_id: Int,
    val order_status_name: String,
    val order_time: String,
    val payment_status_id: Int,
    val payment_status_name: String,
    val payment_type_id: Int,
    val payment_type_name: String,
    val payment_url: String,
    val receiver_name: String,
    val sfcc_transaction_no: String,
    val ship_status: String,
    val shipping_status_id: Int,
    val shipping_status_name: String,
    val store_id: Int,
    val store_img_url: String,
    val store_name: String
)
