/*
 * Bundles code and reason strings with a ProductUpdateData; two models compare equal only when
 * they share one data instance.
 */
package com.dravaza.q_commerce_android.models.product

data class ProductUpdateModel(
    val code: String,
    val `data`: ProductUpdateData,
    val reason: String
)
