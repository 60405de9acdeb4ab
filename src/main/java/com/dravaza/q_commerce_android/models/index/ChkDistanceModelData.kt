/*
 * Holds a boolean status, a message string and a distance as a Double.
 */
package com.dravaza.q_commerce_android.models.index

data class ChkDistanceModelData (
    val status: Boolean,
    val message: String,
    val distance: Double
)
