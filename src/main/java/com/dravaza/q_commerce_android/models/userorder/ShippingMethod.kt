/*
 * Carries two integer shipping amounts; data class equality compares both.
 */
package com.dravaza.q_commerce_android.models.userorder

data class ShippingMethod(
    val freeShippingAmount: Int,
    val pickOnStoreAmount: Int
)
