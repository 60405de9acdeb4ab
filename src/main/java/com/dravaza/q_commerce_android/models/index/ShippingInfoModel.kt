/*
 * Pairs a code and reason string with one ShippingInfoData payload.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfoModel(
    val code: String,
    val data: ShippingInfoData,
    val reason: String
)
