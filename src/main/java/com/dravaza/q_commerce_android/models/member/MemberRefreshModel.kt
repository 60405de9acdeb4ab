/*
 * Holds a member refresh response: a code string, a MemberRefreshData payload and a reason text.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberRefreshModel(
    val code: String,
    val data: MemberRefreshData,
    val reason: String
)
