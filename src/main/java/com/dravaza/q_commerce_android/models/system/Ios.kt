/*
 * Holds the iOS version bounds and prompt text, with the same fields as Android.
 */
package com.dravaza.q_commerce_android.models.system

data class Ios(
    val latest: String,
    val lowest: String,
    val recommended: Int,
    val message: String,
    val confirm: String,
    val cancel: String
)
