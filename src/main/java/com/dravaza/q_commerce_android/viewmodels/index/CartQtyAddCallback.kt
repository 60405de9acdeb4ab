package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.models.product.ProductUpdateModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports a basket quantity change (an add, or a quantity set): success on code "200", else the
 * server's reason.
 */
class CartQtyAddCallback(private val callback: (success: Boolean, message: String) -> Unit) : Callback<ProductUpdateModel> {
    override fun onResponse(call: Call<ProductUpdateModel>, response: Response<ProductUpdateModel>) {
        val body = response.body()
        callback(body?.code == "200", body?.reason ?: "系統異常，請稍後再試")
    }

    override fun onFailure(call: Call<ProductUpdateModel>, t: Throwable) {
        callback(false, "系統異常，請稍後再試")
    }
}

typealias CartQtySetCallback = CartQtyAddCallback
