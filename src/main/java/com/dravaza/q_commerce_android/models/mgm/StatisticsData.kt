/*
 * Sums up rewards as an integer success count and an integer total reward.
 */
package com.dravaza.q_commerce_android.models.mgm

data class StatisticsData(
    val successCount: Int,
    val totalReward: Int
)
