/*
 * Wraps a reassignable, read-only list of CouponPomotionRow entries; equality compares the lists
 * element by element.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class CouponPomotionInfo(
    var rows: List<CouponPomotionRow>
)
