/*
 * Immutable record of under-construction status and text, plus cookie lifetime and feature flags.
 */
package com.dravaza.q_commerce_android.models.maintain

data class MaintainData(
  val underConstruction: Boolean,
  val underConstructionDescription: String,
  val underConstructionPeriodStart: String,
  val underConstructionPeriodEnd: String,
  val affiliateCookieLifetime: Int,
  val showOpPoint: Boolean,
  val opTestEnableAccounts: List<String>
)
