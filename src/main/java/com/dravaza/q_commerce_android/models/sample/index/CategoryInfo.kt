/*
 * Wraps a reassignable, read-only list of CategoryRow entries; equality compares the lists element
 * by element.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class CategoryInfo(
    var rows: List<CategoryRow>
)
