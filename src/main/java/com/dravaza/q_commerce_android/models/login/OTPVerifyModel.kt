/*
 * Immutable holder pairing code and reason strings with an OTPVerifyData payload.
 */
package com.dravaza.q_commerce_android.models.login

data class OTPVerifyModel(
    val code: String,
    val data: OTPVerifyData,
    val reason: String
)
