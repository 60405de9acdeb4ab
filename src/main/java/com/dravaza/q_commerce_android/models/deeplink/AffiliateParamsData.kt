/*
 * Holds five affiliate string values plus a Long expireTime, which the send variant omits.
 */
package com.dravaza.q_commerce_android.models.deeplink

data class AffiliateParamsData(
    val source: String,
    val utm_source: String,
    val ecid: String,
    val p: String,
    val affiliateCompany: String,
    val expireTime: Long
)
