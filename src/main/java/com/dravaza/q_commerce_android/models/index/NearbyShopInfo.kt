/*
 * Groups NearbyShopInfoRow entries and a NearbyShopInfoQuery with the fields of one recommended
 * store and address.
 */
package com.dravaza.q_commerce_android.models.index

data class NearbyShopInfo(
    val rows: List<NearbyShopInfoRow>,
    val query: NearbyShopInfoQuery,
    val recommandAddressType: Int,
    val recommandReceiverAddress: String,
    val recommandStoreId: String,
    val recommandStoreName: String
)
