/*
 * Wraps a single list of strings, named qcExcludeZipCode, with no other fields.
 */
package com.dravaza.q_commerce_android.models.index

data class ExcludeZipCodeData (
    val qcExcludeZipCode: List<String>
)
