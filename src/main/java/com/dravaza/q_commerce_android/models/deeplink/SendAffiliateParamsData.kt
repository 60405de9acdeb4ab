/*
 * Carries the same affiliate string fields as AffiliateParamsData, but without expireTime.
 */
package com.dravaza.q_commerce_android.models.deeplink

data class SendAffiliateParamsData(
    val source: String,
    val utm_source: String,
    val ecid: String,
    val p: String,
    val affiliateCompany: String
)
