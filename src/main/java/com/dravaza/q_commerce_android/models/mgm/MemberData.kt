/*
 * Carries a member's referral code as one string field.
 */
package com.dravaza.q_commerce_android.models.mgm

data class MemberData(
    val referralCode: String
)
