/*
 * Wraps shipping info as a list of ShippingInfoRow values; data class equality compares that list.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfo(
    val rows: List<ShippingInfoRow>
)
