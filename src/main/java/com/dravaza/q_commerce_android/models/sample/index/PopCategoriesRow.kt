/*
 * Holds one category row: id, image, name, promoCategory and its products.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class PopCategoriesRow(
    var id: String,
    var image: String,
    var name: String,
    var promoCategory: Int,
    var productList: List<Product>
)
