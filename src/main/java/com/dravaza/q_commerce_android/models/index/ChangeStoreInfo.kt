/*
 * Holds a store id plus a deleteItem list whose entries may be null and of any type.
 */
package com.dravaza.q_commerce_android.models.index

data class ChangeStoreInfo (
    val deleteItem: List<Any?>,
    val storeId: String
)
