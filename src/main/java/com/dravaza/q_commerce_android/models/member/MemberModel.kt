/*
 * Pairs a code and reason string with a non-null MemberData payload.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberModel(
    val code: String,
    val data: MemberData,
    val reason: String,
)
