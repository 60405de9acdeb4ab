/*
 * Takes the nearby-stores answer and passes the first row's id and name to the optional callback.
 * A code other than "200" or a failed call is only logged; an empty list or a missing callback
 * does nothing.
 */
package com.dravaza.q_commerce_android.viewmodels.index

import android.util.Log
import com.dravaza.q_commerce_android.models.index.NearByStoresModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands on the nearest store for the address and shipping model (the first row).
 */
class NearByStoresCallback(private val callback: ((storeId: String, storeName: String) -> Unit)?) : Callback<NearByStoresModel> {
    override fun onResponse(call: Call<NearByStoresModel>, response: Response<NearByStoresModel>) {
        // A null body ends here without a log.
        val body = response.body() ?: return
        if (body.code != "200") {
            Log.e("NearByStoresCallback", body.reason)
            return
        }
        body.data.rows.firstOrNull()?.let { callback?.invoke(it.id, it.name) }
    }

    override fun onFailure(call: Call<NearByStoresModel>, t: Throwable) {
        Log.e("NearByStoresCallback", t.message.toString())
    }
}
