/*
 * Wraps the version data together with a code and a reason string.
 */
package com.dravaza.q_commerce_android.models.system

data class CheckAppVersionModel(
    val code: String,
    val `data`: CheckAppVersionData,
    val reason: String
)
