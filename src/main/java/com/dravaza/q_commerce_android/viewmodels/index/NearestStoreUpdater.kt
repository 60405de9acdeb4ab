package com.dravaza.q_commerce_android.viewmodels.index

import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.google.gson.Gson

/**
 * Makes the nearest store the chosen one when it differs from the stored store: the dispatch data,
 * the header and the home sections follow it.
 */
class NearestStoreUpdater(private val viewModel: IndexViewModel) : (String, String) -> Unit {
    override fun invoke(storeId: String, storeName: String) {
        val app = viewModel.getApplication<android.app.Application>()
        val dispatch = UserInfoManager.getInstance().getDispatchData(app, false) ?: return
        val dispatchMap = Gson().fromJson(dispatch, Map::class.java).toMutableMap()
        if (dispatchMap["storeId"] == storeId) return
        dispatchMap["storeId"] = storeId
        dispatchMap["storeName"] = storeName
        UserInfoManager.getInstance().saveDispatchData(app, Gson().toJson(dispatchMap))
        viewModel.refreshIndex()
        viewModel.getHome()
    }
}
