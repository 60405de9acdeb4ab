/*
 * Wraps one non-null MaintainData together with code and reason strings.
 */
package com.dravaza.q_commerce_android.models.maintain

data class MaintainModel(
  val code: String,
  val data: MaintainData,
  val reason: String
)
