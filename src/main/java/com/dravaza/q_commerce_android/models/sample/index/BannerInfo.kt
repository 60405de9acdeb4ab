/*
 * Wraps a reassignable, read-only list of BannerRow entries; equality compares the lists element
 * by element.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class BannerInfo (
    var rows: List<BannerRow>
)
