/*
 * Immutable holder pairing code and reason strings with a RegistData payload.
 */
package com.dravaza.q_commerce_android.models.login

data class RegistModel(
    val code: String,
    val data: RegistData,
    val reason: String
)
