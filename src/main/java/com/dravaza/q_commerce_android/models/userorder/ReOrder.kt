/*
 * Wraps the reorder data together with a code and a reason string.
 */
package com.dravaza.q_commerce_android.models.userorder

data class ReOrder(
    val code: String,
    val data: ReOrderData,
    val reason: String
)
