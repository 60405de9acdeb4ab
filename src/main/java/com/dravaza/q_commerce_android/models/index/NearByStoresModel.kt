/*
 * Wraps a NearByStoresData payload together with a code and a reason string.
 */
package com.dravaza.q_commerce_android.models.index

data class NearByStoresModel(
    val code: String,
    val data: NearByStoresData,
    val reason: String
)
