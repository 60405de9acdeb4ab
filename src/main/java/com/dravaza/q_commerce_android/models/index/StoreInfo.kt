/*
 * Holds a store's id, name, validity flag and error message.
 */
package com.dravaza.q_commerce_android.models.index

data class StoreInfo(
    val storeId: String,
    val storeName: String,
    val isValid: Boolean,
    val errorMsg: String
)
