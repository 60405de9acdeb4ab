/*
 * Mirrors LineProductFeedModel but nests the expiry-free SendAffiliateParamsData, which may be
 * null.
 */
package com.dravaza.q_commerce_android.models.deeplink

data class SendLineProductFeedModel(
    val affiliateParams: SendAffiliateParamsData?
)
