/*
 * Pairs a stored main-data string with an expiry value of type Long.
 */
package com.dravaza.q_commerce_android.models.system

data class CacheData(
    val expire: Long,
    val mainDataString: String
)
