/*
 * Holds an order reply: a code, its OrderData payload and a reason.
 */
package com.dravaza.q_commerce_android.models.userorder

data class UserOrder (
    val code : String,
    val data : OrderData,
    val reason : String
)
