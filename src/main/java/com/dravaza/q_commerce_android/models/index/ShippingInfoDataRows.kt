/*
 * Wraps an immutable list of ShippingInfoRowData entries as one value.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfoDataRows(
    val rows: List<ShippingInfoRowData>
)
