/*
 * Carries a single cookie string, which its Kotlin type makes non-null.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberRefreshData(
    val cookie: String
)
