/*
 * Single-field immutable wrapper holding one cookie string.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberCookieData(
  val cookie: String
)
