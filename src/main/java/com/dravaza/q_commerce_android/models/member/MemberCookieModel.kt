/*
 * Pairs a non-null MemberCookieData with code and reason strings.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberCookieModel(
  val code: String,
  val data: MemberCookieData,
  val reason: String
)
