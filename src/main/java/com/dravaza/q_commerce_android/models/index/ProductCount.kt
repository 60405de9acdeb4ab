/*
 * Pairs a product number with an Int count in an immutable record.
 */
package com.dravaza.q_commerce_android.models.index

data class ProductCount(
    val count: Int,
    val productNo: String
)
