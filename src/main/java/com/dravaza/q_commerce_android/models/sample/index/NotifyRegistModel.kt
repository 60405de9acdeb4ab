/*
 * Holds a code, a plain String data value and a reason, all immutable.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class NotifyRegistModel(
    val code: String,
    val data: String,
    val reason: String
)
