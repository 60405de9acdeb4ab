/*
 * Pairs an InfoData payload with a code string and a reason string.
 */
package com.dravaza.q_commerce_android.models.index

data class InfoModel(
    val code: String,
    val data: InfoData,
    val reason: String
)
