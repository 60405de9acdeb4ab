/*
 * Groups a status code and a reason text with an ExcludeZipCodeData payload as one immutable
 * value.
 */
package com.dravaza.q_commerce_android.models.index

data class QCExcludeZipCodeModel(
    val code: String,
    val data: ExcludeZipCodeData,
    val reason: String
)
