/*
 * Immutable holder for a named content string and its contentassetId.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberContentAssetData(
  val content: String,
  val contentassetId: String,
  val name: String
)
