package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.models.index.AddressModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Finds the stored receiver address among the member's saved addresses. Found, its ids go into the
 * dispatch data, which is reported as MAPPINGADDRESS to be saved; not found, the member is asked to
 * set the address.
 */
class MappingAddressCallback(
    private val address: String,
    private val callback: ((success: Boolean, message: String) -> Unit)?,
    private val viewModel: IndexViewModel,
    private val dispatchMap: MutableMap<Any?, Any?>
) : Callback<AddressModel> {
    override fun onResponse(call: Call<AddressModel>, response: Response<AddressModel>) {
        val body = response.body()
        if (body?.code != "200") {
            callback?.invoke(false, body?.reason ?: "系統異常，請稍後再試")
            return
        }
        val found = body.data.rows.firstOrNull { it.address == address }
        if (found != null) {
            dispatchMap["addressId"] = found.addressId
            dispatchMap["AddressUuid"] = found.AddressUuid
            viewModel.mCallback?.finished(IndexViewModel.INDEX_CALLBACK_MAPPINGADDRESS, null, dispatchMap)
        } else {
            viewModel.mCallback?.finished(IndexViewModel.INDEX_CALLBACK_MAPPINGADDRESS, "請設定您的收件地址", null)
        }
        callback?.invoke(true, "")
    }

    override fun onFailure(call: Call<AddressModel>, t: Throwable) {
        callback?.invoke(false, "系統異常，請稍後再試")
    }
}
