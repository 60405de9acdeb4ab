/*
 * Carries one product's id, name, taxonomy strings, image URL, price, currency and quantity.
 */
package com.dravaza.q_commerce_android.models.insider

/**
 * Generated equals and hashCode compare taxonomy by array reference, not contents.
 */
data class ProductData (
    val product_id: String,
    val product_name: String,
    val taxonomy: Array<String>,
    val image_url: String,
    val price: Double,
    val currency: String,
    val quantity: Int
)
