/*
 * Holds one Boolean flag named underConstration; the data class supplies equality and copy.
 */
package com.dravaza.q_commerce_android.models.index

data class APPInfo(
    val underConstration: Boolean
)
