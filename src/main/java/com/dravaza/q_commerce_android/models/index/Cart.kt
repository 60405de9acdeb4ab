/*
 * Holds a count, per-product counts and three integer fields that stay mutable after construction.
 */
package com.dravaza.q_commerce_android.models.index

data class Cart(
    val count: Int,
    val productCount: List<ProductCount>,
    var pickonStoreThreshold: Int,
    var bonusThreshold: Int,
    var clpeRatio: Int,
)
