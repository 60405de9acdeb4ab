/*
 * Pairs a code and reason string with one ShippingMethodData payload.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingMethodModel(
    val code: String,
    val data: ShippingMethodData,
    val reason: String
)
