/*
 * Holds the Android version bounds and the prompt text with its confirm and cancel labels.
 */
package com.dravaza.q_commerce_android.models.system

data class Android(
    val latest: String,
    val lowest: String,
    val recommended: Int,
    val message: String,
    val confirm: String,
    val cancel: String
)
