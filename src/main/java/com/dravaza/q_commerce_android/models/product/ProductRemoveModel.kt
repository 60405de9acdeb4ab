/*
 * Bundles code and reason strings with a ProductRemoveData; two models compare equal only when
 * they share one data instance.
 */
package com.dravaza.q_commerce_android.models.product

data class ProductRemoveModel(
    val code: String,
    val `data`: ProductRemoveData,
    val reason: String
)
