/*
 * Pairs one AddressPageInfo in data with code and reason strings.
 */
package com.dravaza.q_commerce_android.models.index

data class AddressModel(
    val code: String,
    val data: AddressPageInfo,
    val reason: String
)
