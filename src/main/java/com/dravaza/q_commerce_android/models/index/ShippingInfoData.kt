/*
 * Holds shipping info as a nullable ShippingInfoDataRows, so every reader must handle a null
 * value.
 */
package com.dravaza.q_commerce_android.models.index

data class ShippingInfoData(
    val shippingInfo: ShippingInfoDataRows?
)
