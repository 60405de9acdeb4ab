/*
 * Groups one StatisticsData summary with a list of RewardsData entries, which may be empty.
 */
package com.dravaza.q_commerce_android.models.mgm

data class MgmDetailData(
    val statistics: StatisticsData,
    val rewards: List<RewardsData>
)
