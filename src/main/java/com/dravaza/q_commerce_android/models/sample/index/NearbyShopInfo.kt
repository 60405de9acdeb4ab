/*
 * Holds the nearby shop rows as a read-only List, which may be empty.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class NearbyShopInfo(
    var rows: List<NearbyShopRow>
)
