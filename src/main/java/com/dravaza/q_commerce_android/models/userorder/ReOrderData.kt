/*
 * Groups product lines, recycle bag, shipping amounts and totals; three totals are typed Any, so
 * readers must check their type before use.
 */
package com.dravaza.q_commerce_android.models.userorder

data class ReOrderData(
    val discount: Int,
    val discountList: List<Any>,
    val orderTotal: Any,
    val productItems: List<ProductItem>,
    val productTotal: Any,
    val recycleBag: RecycleBag,
    val shippingMethod: ShippingMethod,
    val shippingTotal: Any,
    val storeId: String,
    val totalqtyCount: Int
)
