package com.dravaza.q_commerce_android.models.login

/**
 * One city of the sign-up city list.
 */
data class CityRow(
    val id: String,
    val name: String
)
