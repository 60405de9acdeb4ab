/*
 * Pairs a GetTicketData payload with a code string and a reason string.
 */
package com.dravaza.q_commerce_android.models.index

data class GetTicketModel(
    val code: String,
    val data: GetTicketData,
    val reason: String
)
