/*
 * Wraps the list of CityRow entries carried as CityModel's data.
 */
package com.dravaza.q_commerce_android.models.login

data class CityData(
    val rows: List<CityRow>
)
