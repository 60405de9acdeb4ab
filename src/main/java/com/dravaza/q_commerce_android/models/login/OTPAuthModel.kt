/*
 * Immutable holder pairing code and reason strings with an OTPAuthData payload.
 */
package com.dravaza.q_commerce_android.models.login

data class OTPAuthModel(
    val code: String,
    val data: OTPAuthData,
    val reason: String
)
