/*
 * Holds a list of DeliveryRow entries and a total that is stored separately, not computed from
 * rows.
 */
package com.dravaza.q_commerce_android.models.index

data class DeliveryData (
    val rows: List<DeliveryRow>,
    val total: Int
)
