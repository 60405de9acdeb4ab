/*
 * Holds one page of order rows with paging counts, plus two reassignable order lists.
 */
package com.dravaza.q_commerce_android.models.userorder

data class OrderData(
    val page: Int,
    val per_page: Int,
    val rows: List<OrderRow>,
    val total: Int,
    var dispatchData:List<OrderRow>,
    var finishedData:List<OrderRow>
)
