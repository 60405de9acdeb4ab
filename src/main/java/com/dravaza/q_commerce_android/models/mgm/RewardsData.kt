/*
 * Describes one reward row: the referred person's name and phone, the order time, and the amount
 * and status as integers.
 */
package com.dravaza.q_commerce_android.models.mgm

data class RewardsData(
    val referredName: String,
    val referredPhoneNum: String,
    val orderTime: String,
    val rewardAmount: Int,
    val rewardStatus: Int
)
