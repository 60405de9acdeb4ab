/*
 * Mutable record of one row's data: text fields, Int prices and count, category ids, a
 * ProductPromotions list and a WaterMark, every field required and non-null with no defaults.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class FrequentlyPurchasedRow(
     var categoryName: String,
     var image: String,
     var itemName: String,
     var item_name: String,
     var itemSpec: String,
     var price: Int,
     var productNumber: String,
     var salesPrice: Int,
     var count: Int,
     var categoryId: String,
     var main_categoryId: String,
     var main_category: String,
     var productPromotions: List<ProductPromotions>,
     var watermark: WaterMark
)
