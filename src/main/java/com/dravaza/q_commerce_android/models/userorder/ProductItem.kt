/*
 * Holds one product line of an order as immutable values: identifiers, display text, several
 * integer prices and the quantity.
 */
package com.dravaza.q_commerce_android.models.userorder

data class ProductItem(
    val basePrice: Int,
    val c_maxOrderQuantity: Int,
    val image: String,
    val itemId: String,
    val itemName: String,
    val itemOutofstockAction: Int,
    val itemSpec: String,
    val main_category: String,
    val nonAdjustedPrice: Int,
    val price: Int,
    val productId: String,
    val productPromotions: List<Any>,
    val qty: Int
)
