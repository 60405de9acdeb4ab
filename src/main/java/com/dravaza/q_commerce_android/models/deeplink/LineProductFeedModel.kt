/*
 * Wraps nullable affiliate parameters, so a feed model can exist without them.
 */
package com.dravaza.q_commerce_android.models.deeplink

data class LineProductFeedModel(
    val affiliateParams: AffiliateParamsData?
)
