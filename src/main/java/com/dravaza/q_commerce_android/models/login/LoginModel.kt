/*
 * Immutable holder pairing code and reason strings with a LoginData payload.
 */
package com.dravaza.q_commerce_android.models.login

data class LoginModel(
    val code: String,
    val data: LoginData,
    val reason: String
)
