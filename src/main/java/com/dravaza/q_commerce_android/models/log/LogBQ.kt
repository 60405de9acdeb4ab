/*
 * Pairs a code string with a reason string as one value.
 */
package com.dravaza.q_commerce_android.models.log

data class LogBQ (
    val code: String,
    val reason: String
)
