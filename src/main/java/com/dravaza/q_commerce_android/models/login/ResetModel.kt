/*
 * Immutable holder pairing code and reason strings with a ResetData payload.
 */
package com.dravaza.q_commerce_android.models.login

data class ResetModel(
    val code: String,
    val data: ResetData,
    val reason: String
)
