/*
 * Describes one banner with four reassignable strings: image, name, url and redirectType.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class BannerRow (
    var image: String,
    var name: String,
    var url: String,
    var redirectType: String
)
