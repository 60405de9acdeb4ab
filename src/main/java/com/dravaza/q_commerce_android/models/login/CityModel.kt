/*
 * Wraps a code, a CityData row list and a reason string.
 */
package com.dravaza.q_commerce_android.models.login

data class CityModel(
    val code: String,
    val data: CityData,
    val reason: String
)
