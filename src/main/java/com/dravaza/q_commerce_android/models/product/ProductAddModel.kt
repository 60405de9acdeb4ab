/*
 * Bundles code and reason strings with a ProductAddData; two models compare equal only when they
 * share one data instance.
 */
package com.dravaza.q_commerce_android.models.product

data class ProductAddModel(
    val code: String,
    val `data`: ProductAddData,
    val reason: String
)
