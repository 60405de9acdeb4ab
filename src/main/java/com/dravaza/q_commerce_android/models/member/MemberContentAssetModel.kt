/*
 * Pairs a non-null MemberContentAssetData with code and reason strings.
 */
package com.dravaza.q_commerce_android.models.member

data class MemberContentAssetModel(
  val code: String,
  val data: MemberContentAssetData,
  val reason: String
)
