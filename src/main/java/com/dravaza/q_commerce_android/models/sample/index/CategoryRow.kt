/*
 * Describes one category with four reassignable strings: categoryId, categoryName, image and url.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class CategoryRow(
    var categoryId: String,
    var categoryName: String,
    var image: String,
    var url: String
)
