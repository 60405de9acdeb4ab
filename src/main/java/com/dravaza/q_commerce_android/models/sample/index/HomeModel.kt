/*
 * Wraps one HomeData with code and reason strings plus two nullable Long fields.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class HomeModel(
    var code: String,
    var data: HomeData,
    var reason: String,
    var oneTS: Long?,
    var twoTS: Long?,
)
