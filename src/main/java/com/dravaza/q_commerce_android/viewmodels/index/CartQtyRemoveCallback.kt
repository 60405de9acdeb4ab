package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.models.product.ProductRemoveModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports a product removed from the basket: success on code "200", else the server's reason.
 */
class CartQtyRemoveCallback(private val callback: (success: Boolean, message: String) -> Unit) : Callback<ProductRemoveModel> {
    override fun onResponse(call: Call<ProductRemoveModel>, response: Response<ProductRemoveModel>) {
        val body = response.body()
        callback(body?.code == "200", body?.reason ?: "系統異常，請稍後再試")
    }

    override fun onFailure(call: Call<ProductRemoveModel>, t: Throwable) {
        callback(false, "系統異常，請稍後再試")
    }
}
