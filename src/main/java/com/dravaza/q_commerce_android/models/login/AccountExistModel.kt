/*
 * Wraps a code, an AccountExistData payload and a reason string together.
 */
package com.dravaza.q_commerce_android.models.login

data class AccountExistModel(
    val code: String,
    val data: AccountExistData,
    val reason: String
)
