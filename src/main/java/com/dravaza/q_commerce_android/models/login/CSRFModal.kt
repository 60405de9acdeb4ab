/*
 * Wraps a code, a CSRFData payload and a reason string together.
 */
package com.dravaza.q_commerce_android.models.login

data class CSRFModal(
    val code: String,
    val data: CSRFData,
    val reason: String
)
