/*
 * Pairs code and reason strings with a non-null ChangeStoreInfo payload.
 */
package com.dravaza.q_commerce_android.models.index

data class ChangeStoreModel (
    val code: String,
    val data: ChangeStoreInfo,
    val reason: String
)
