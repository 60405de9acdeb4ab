/*
 * Reacts to a quantity change on a product item in the frequently-purchased list. It passes the
 * change to the view model and handles the result in that callback. On failure it shows an alert
 * and moves the displayed quantity back by one. On success it updates the bottom badge and sends
 * analytics: Firebase, AppsFlyer and Insider events for an add, or AppsFlyer and Insider events
 * for a removal.
 */
package com.dravaza.q_commerce_android.views.index

import android.os.Bundle
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.sample.index.FrequentlyPurchasedRow
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.index.IndexViewModel
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.components.product.ProductItemView

class QtyChangeCallback(
    private val viewModel: IndexViewModel,
    private val fragment: IndexFragment,
    private val view: ProductItemView,
    private val item: FrequentlyPurchasedRow
) : ProductItemView.ItemQtyChangeCallback {
    /**
     * currentQty is the quantity after the change. Any state other than ITEM_QTY_PLUS is treated
     * as a decrease.
     */
    override fun change(state: Int, currentQty: Int, productNo: String) {
        viewModel.onItemCartQtyChange(state, currentQty, productNo) { success, message ->
            if (!success) {
                (fragment.context as MainContainerActivity?)?.customAlertOn(
                    message,
                    false,
                    null,
                    null,
                )
                // Undoes the change shown on screen. For example, a plus from 2 to 3 arrives with
                // currentQty 3, and a failure sets the display back to 2.
                view.setQuantity(if (state == ProductItemView.ITEM_QTY_PLUS) currentQty - 1 else currentQty + 1)
            } else {
                (fragment.activity)?.let {
                    (it as MainContainerActivity).updateBottomBadgeByType(state == ProductItemView.ITEM_QTY_PLUS)
                }
                // 前台日誌
                if (state == ProductItemView.ITEM_QTY_PLUS) {
                    // The Firebase add_to_cart event always reports quantity 1, whatever
                    // currentQty is.
                    val bundle1 = Bundle().apply {
                        putString("currency", "TWD")
                        // Whichever branch is taken, this value is item.salesPrice.
                        putInt(
                            "value",
                            if (item.price == item.salesPrice) item.price else item.salesPrice
                        )
                        putString("page", "home")
                        putString("screen_view", "首頁")
                        putString("add_to_cart_id", item.categoryId)
                        putString("add_to_cart_name", item.categoryName)
                        // The nested bundle describes the single item added and is attached under
                        // "items".
                        val bundle2 = Bundle()
                        bundle2.putString("item_id", item.productNumber)
                        bundle2.putString("item_name", item.item_name)
                        bundle2.putString("item_variant", item.itemSpec)
                        bundle2.putInt(
                            "price",
                            if (item.price == item.salesPrice) item.price else item.salesPrice
                        )
                        bundle2.putInt("quantity", 1)
                        //參加活動
                        if (item.productPromotions.isNotEmpty()) {
                            bundle2.putString("coupon", item.productPromotions[0].calloutMsg)
                        } else {
                            bundle2.putString("coupon", "")
                        }
                        bundle2.putString("item_category", "")
                        putBundle("items", bundle2)
                    }
                    Constants.FirebaseAnalytics(
                        "add_to_cart",
                        bundle1,
                        UserInfoManager.getInstance().getHashAccount(view.context)
                    )
                    // appflyer
                    val bundle3 = Bundle().apply {
                        // Like the Firebase event, AppsFlyer gets the sales price and quantity 1.
                        putInt(
                            "af_price",
                            if (item.price == item.salesPrice) item.price else item.salesPrice
                        )

                        putString("af_content", item.productNumber)
                        putString("af_content_id", item.productNumber)
                        putString("af_content_type", item.categoryName)
                        putString("af_currency", "TWD")
                        putInt("af_quantity", 1)
                    }
                    Constants.appsFlyerAnalytics(
                        view.context,
                        "af_add_to_cart",
                        bundle3
                    )

                    // Unlike the other two events, Insider gets item.price rather than salesPrice.
                    // A null category becomes an empty string in the taxonomy list.
                    InsiderHandlers.onItemAddedToCart(
                        mapOf(
                            "product_id" to item.productNumber,
                            "product_name" to item.item_name,
                            "taxonomy" to arrayListOf(item.categoryName ?: ""),
                            "image_url" to item.image,
                            "price" to item.price.toDouble(),
                            "currency" to "TWD",
                            "quantity" to 1.0
                        )
                    )

                } else {
                    // A removal sends no Firebase event, only the product number and category to
                    // AppsFlyer.
                    val bundle1 = Bundle().apply {
                        putString("af_content_id", item.productNumber)
                        putString("af_content_type", item.categoryName)
                    }
                    Constants.appsFlyerAnalytics(
                        view.context,
                        "remove_from_cart",
                        bundle1
                    )
                    // Insider's removal event carries only the product id.
                    InsiderHandlers.onItemRemoveFromCart(
                        mapOf(
                            "product_id" to item.productNumber
                        )
                    )
                }
            }
        }
    }

}
