/*
 * Wraps a list of coupon entries together with a code and reason string.
 */
package com.dravaza.q_commerce_android.models.index

data class TicketModel(
    val code: String,
    val data: List<TicketData>,
    val reason: String
)
