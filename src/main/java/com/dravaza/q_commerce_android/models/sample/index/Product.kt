/*
 * Holds one product's naming, category, pricing, count, promotions and watermark in mutable
 * fields.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class Product(
    var images: String,
    var itemName: String,
    var item_name: String,
    var itemSpec: String,
    var categoryId: String,
    var categoryName :String,
    var price: Int,
    var productNumber: String,
    var salesPrice: Int,
    var count: Int,
    var main_categoryId: String,
    var main_category: String,
    var productPromotions: List<ProductPromotions>,
    var watermark: WaterMark
)
