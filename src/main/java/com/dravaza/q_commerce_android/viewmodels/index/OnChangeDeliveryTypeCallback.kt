package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.models.index.ShippingMethodModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reports the shipping-method change. A switch by the user to delivery ("1") goes on to check
 * that the stored address can be delivered to.
 */
class OnChangeDeliveryTypeCallback(
    private val callback: ((success: Boolean, message: String) -> Unit)?,
    private val viewModel: IndexViewModel,
    private val fromFetch: Boolean
) : Callback<ShippingMethodModel> {
    override fun onResponse(call: Call<ShippingMethodModel>, response: Response<ShippingMethodModel>) {
        val body = response.body()
        if (body?.code != "200") {
            callback?.invoke(false, body?.reason ?: "系統異常，請稍後再試")
        } else if (!fromFetch && viewModel.deliveryTypeLiveData.value == "1") {
            viewModel.fetchExcludeZipCodeList(callback)
        } else {
            callback?.invoke(true, "")
        }
    }

    override fun onFailure(call: Call<ShippingMethodModel>, t: Throwable) {
        callback?.invoke(false, "系統異常，請稍後再試")
    }
}
