/*
 * Holds a CSRF token value together with its token name.
 */
package com.dravaza.q_commerce_android.models.login

data class CSRFData(
    val tokenName: String,
    val token: String
)
