/*
 * Groups the popular-category rows into one mutable list.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class PopCategoriesList(
    var rows: List<PopCategoriesRow>
)
