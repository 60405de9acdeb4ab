/*
 * Pairs code and reason strings with a non-null ChkDistanceModelData payload.
 */
package com.dravaza.q_commerce_android.models.index

data class ChkDistanceModel (
    val code: String,
    val data: ChkDistanceModelData,
    val reason: String
)
