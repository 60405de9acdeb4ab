/*
 * Holds one reassignable Boolean flag, underConstration, inside a value-compared data class.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class APPInfo(
    var underConstration: Boolean
)
