/*
 * Wraps a single nullable Int, so callers must handle a missing arrival time.
 */
package com.dravaza.q_commerce_android.models.index

data class EstimatedFastestArrivalTimeData (
    val estimated_fastest_arrival_time: Int?)
