/*
 * Plain mutable holder of four non-null strings, each required at construction.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class CouponPomotionRow(
     var image: String,
     var imageDesc: String,
     var url: String,
     var redirectType: String
)
