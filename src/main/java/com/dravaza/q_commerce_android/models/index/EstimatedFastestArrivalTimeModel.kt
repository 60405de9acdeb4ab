/*
 * Pairs code and reason strings with a payload that may be null.
 */
package com.dravaza.q_commerce_android.models.index

data class EstimatedFastestArrivalTimeModel (
    val code: String,
    val reason: String,
    val data: EstimatedFastestArrivalTimeData?
)
