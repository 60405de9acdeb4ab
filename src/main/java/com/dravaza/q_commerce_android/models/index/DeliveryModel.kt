/*
 * Pairs code and reason strings with a non-null DeliveryData payload.
 */
package com.dravaza.q_commerce_android.models.index

data class DeliveryModel (
    val code: String,
    val data: DeliveryData,
    val reason: String
)
