/*
 * Holds one promotion on a product: callout message, id and name.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class ProductPromotions(
    var calloutMsg: String,
    var promotionId: String,
    var promotionName: String
)
