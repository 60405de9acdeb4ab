/*
 * Wraps a non-null list of FrequentlyPurchasedRow values in one mutable field.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class FrequentlyPurchasedList(
     var rows: List<FrequentlyPurchasedRow>
)
