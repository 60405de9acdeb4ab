/*
 * Immutable value holder pairing a code string with a reason string.
 */
package com.dravaza.q_commerce_android.models.logout

data class LogoutModel(
  val code: String,
  val reason: String
)
