/*
 * Pairs code and message strings with an MgmDetailData payload of statistics and rewards.
 */
package com.dravaza.q_commerce_android.models.mgm

data class MgmDetail(
    val code: String,
    val message: String,
    val data: MgmDetailData
)
