/*
 * Holds one page of AddressInfo rows with page, per_page and total counts.
 */
package com.dravaza.q_commerce_android.models.index

data class AddressPageInfo(
    val page: Int,
    val per_page: Int,
    val rows: List<AddressInfo>,
    val total: Int
)
