/*
 * Holds an error flag, a message text, and isIssuedAll and isOwner flags.
 */
package com.dravaza.q_commerce_android.models.index

data class GetTicketData(
    val error: Boolean,
    val message: String,
    val isIssuedAll: Boolean,
    val isOwner: Boolean
)
