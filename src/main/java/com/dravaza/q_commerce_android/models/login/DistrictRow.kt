package com.dravaza.q_commerce_android.models.login

/**
 * One district of a city.
 */
data class DistrictRow(
    val id: String,
    val name: String
)
