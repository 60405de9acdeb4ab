/*
 * Wraps a code, a DistrictData row list and a reason string.
 */
package com.dravaza.q_commerce_android.models.login

data class DistrictModel(
    val code: String,
    val data: DistrictData,
    val reason: String
)
