/*
 * Sends a product row's quantity change to the view model and handles its reply. On failure it
 * shows the message and rolls the row's shown quantity back by one. On success it updates the
 * activity's bottom badge. An increase then logs an add_to_cart analytics event and an Insider add
 * event. A decrease logs an Insider remove event.
 */
package com.dravaza.q_commerce_android.views.index

import androidx.core.os.bundleOf
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.handlers.InsiderHandlers
import com.dravaza.q_commerce_android.models.sample.index.Product
import com.dravaza.q_commerce_android.viewmodels.index.IndexViewModel
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.components.product.ProductItemView

class IndexItemQtyChangeCallback(
    private val model: IndexViewModel,
    private val fragment: IndexFragment,
    private val view: ProductItemView,
    private val item: Product
) : ProductItemView.ItemQtyChangeCallback {
    /**
     * state tells whether the quantity went up (ITEM_QTY_PLUS) or down; currentQty is the count
     * the row already shows after the change.
     */
    override fun change(state: Int, currentQty: Int, productNo: String) {
        model.onItemCartQtyChange(
            state = state,
            qty = currentQty,
            productNo = productNo
        ) { res: Boolean, message: String ->
            if (!res) {
                (fragment.context as MainContainerActivity?)?.customAlertOn(message, false, null, null)
                // Undoes the shown change: a plus from 2 to 3 arrives as 3 and is set back to 2; a
                // minus from 2 to 1 arrives as 1 and is set back to 2.
                view.setQuantity(if (state == ProductItemView.ITEM_QTY_PLUS) currentQty - 1 else currentQty + 1)
            } else {
                (fragment.activity as MainContainerActivity?)?.updateBottomBadgeByType(state == ProductItemView.ITEM_QTY_PLUS)

                // Every state other than ITEM_QTY_PLUS is handled as a removal.
                if(state == ProductItemView.ITEM_QTY_PLUS)
                {
                    // Event fields in TWD; value takes salesPrice when it differs from price.
                    val bundle = bundleOf(
                        "currency" to "TWD",
                        "value" to if (item.price == item.salesPrice) item.price else  item.salesPrice,
                        "page" to "home",
                        "screen_view" to "首頁",
                        "add_to_cart_id" to item.categoryId,
                        "add_to_cart_name" to item.categoryName,
                    )

                    // A single item entry with quantity 1; coupon is the first promotion's callout
                    // message, or empty when there are no promotions.
                    val item_bundle = bundleOf(
                        "item_id" to item.productNumber,
                        "item_name" to item.item_name,
                        "item_variant" to item.itemSpec,
                        "price" to if (item.price  == item.salesPrice) item.price else  item.salesPrice,
                        "quantity" to 1,
                        "coupon" to if (item.productPromotions.isNotEmpty()) item.productPromotions[0].calloutMsg else "",
                        "item_category" to item.main_category
                    )
                    // The item entry is nested under "items" in the event bundle.
                    bundle.putBundle("items",item_bundle)

                    // Sent with the hashed account that UserInfoManager gives for the row's
                    // context.
                    Constants.FirebaseAnalytics("add_to_cart", bundle, UserInfoManager.getInstance().getHashAccount(view.context))

                    //insider 新增購物車事件(加入商品至購物車)
                    InsiderHandlers.onItemAddedToCart(
                        mapOf(
                            "product_id" to item.productNumber,
                            "product_name" to item.item_name,
                            "taxonomy" to arrayListOf(
                                item.categoryName as? String ?: ""
                            ),
                            "image_url" to item.images,
                            "price" to item.price.toDouble(),
                            "currency" to "TWD",
                            "quantity" to 1.0
                        )
                    )
                }else{
                    //insider 移除購物車事件(移除商品)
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
