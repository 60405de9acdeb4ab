package com.dravaza.q_commerce_android.views.index

import com.dravaza.q_commerce_android.models.sample.index.ProductPromotions

/**
 * Function object for any place that takes (ProductPromotions) -> String.
 * Maps a promotion to its callout message, for use as a selector function.
 */
object CalloutMsgGetter : (ProductPromotions) -> String {
    override fun invoke(promotion: ProductPromotions): String {
        return promotion.calloutMsg
    }
}
