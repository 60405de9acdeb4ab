/*
 * Wraps a referral code result: code and message strings around a MemberData payload.
 */
package com.dravaza.q_commerce_android.models.mgm

data class GetReferralCode(
    val code: String,
    val message: String,
    val data: MemberData
)
