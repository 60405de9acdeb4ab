/*
 * Holds a list of rows with page, per_page and total counts, plus a NearByStoresDataQuery.
 */
package com.dravaza.q_commerce_android.models.index

data class NearByStoresData(
    val page: Int,
    val per_page: Int,
    val query: NearByStoresDataQuery,
    val rows: List<NearByStoresDataRow>,
    val total: Int
)
