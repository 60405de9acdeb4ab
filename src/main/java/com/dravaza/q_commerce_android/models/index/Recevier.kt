/*
 * Pairs a receiver address with its id; both are nullable, so either may be missing independently.
 */
package com.dravaza.q_commerce_android.models.index

data class Recevier(
    val receiverAddressInfo: ReceiverAddressInfo?,
    val receiverAddressId: String?
)
