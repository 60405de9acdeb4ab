package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.models.index.QCExcludeZipCodeModel
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Delivery doesn't reach the zip codes the server lists: a stored address in one of them is
 * reported as EXCLUDEZIP; any other address is matched with the member's saved addresses.
 */
class ExcludeZipCodeCallback(
    private val callback: ((success: Boolean, message: String) -> Unit)?,
    private val viewModel: IndexViewModel
) : Callback<QCExcludeZipCodeModel> {
    override fun onResponse(call: Call<QCExcludeZipCodeModel>, response: Response<QCExcludeZipCodeModel>) {
        val body = response.body()
        if (body?.code != "200") {
            callback?.invoke(false, body?.reason ?: "系統異常，請稍後再試")
            return
        }
        val dispatch = UserInfoManager.getInstance().getDispatchData(viewModel.getApplication(), false)
        val zip = dispatch?.let { Gson().fromJson(it, Map::class.java)["receiverZip"]?.toString() } ?: ""
        if (zip.isNotEmpty() && body.data.qcExcludeZipCode.contains(zip)) {
            viewModel.mCallback?.finished(IndexViewModel.INDEX_CALLBACK_EXCLUDEZIP, "您的收件地址不在外送範圍內，請更換地址或改為自取", null)
        } else {
            viewModel.mappingAddress()
        }
        callback?.invoke(true, "")
    }

    override fun onFailure(call: Call<QCExcludeZipCodeModel>, t: Throwable) {
        callback?.invoke(false, "系統異常，請稍後再試")
    }
}
