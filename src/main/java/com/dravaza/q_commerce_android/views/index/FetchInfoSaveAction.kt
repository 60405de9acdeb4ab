/*
 * Saves non-null dispatch data as JSON through UserInfoManager, then refreshes the index with
 * address update; null data does nothing.
 */
package com.dravaza.q_commerce_android.views.index

import com.google.gson.Gson
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager

class FetchInfoSaveAction(private val data: Any?, private val fragment: IndexFragment) :
    () -> Unit {
    override fun invoke() {
        if (data != null) {
            fragment.activity?.let {
                UserInfoManager.getInstance().saveDispatchData(it, Gson().toJson(data))
            }
            // Runs even without an activity, so the refresh can happen with nothing saved.
            fragment.refreshIndex(true)
        }
    }
}
