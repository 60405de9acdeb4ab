/*
 * Holds login result fields: cookie, tokens, customer number, expiry, skey and uuid.
 */
package com.dravaza.q_commerce_android.models.login

/**
 * Backticks let the hyphenated name qc-Auth serve as a property name.
 */
data class LoginData (
    val `qc-Auth`: String,
    val cookie: String,
    val access_token: String,
    val customerNo: String,
    val expires_in: Int,
    val refresh_token: String,
    val skey: String,
    val uuid: String
)
