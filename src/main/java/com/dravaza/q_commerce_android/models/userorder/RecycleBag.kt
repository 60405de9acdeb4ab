/*
 * Describes the recycle bag as a single priced product with three integer price fields.
 */
package com.dravaza.q_commerce_android.models.userorder

data class RecycleBag(
    val basePrice: Int,
    val image: String,
    val itemName: String,
    val itemSpec: String,
    val nonAdjustedPrice: Int,
    val price: Int,
    val productId: String
)
