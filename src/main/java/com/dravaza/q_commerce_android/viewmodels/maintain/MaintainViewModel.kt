/*
 * Fetches maintenance information from the backend through ApiService and exposes it in
 * maintainData for observers. Nothing is requested until fetchData is called, and the ApiService
 * is created lazily on that first call.
 */
package com.dravaza.q_commerce_android.viewmodels.maintain

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dravaza.q_commerce_android.models.maintain.MaintainData
import com.dravaza.q_commerce_android.models.maintain.MaintainModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MaintainViewModel(application: Application): BaseViewModel(application) {
    val maintainData = MutableLiveData<MaintainData>()
    private val qCommerceApi: ApiService by lazy { ApiService(application) }

    override fun fetchData() {
        // Retrofit delivers these callbacks on the Android main thread, which assigning
        // maintainData.value requires.
        qCommerceApi.maintainAPI().enqueue(object : Callback<MaintainModel> {
            override fun onResponse(call: Call<MaintainModel>, response: Response<MaintainModel>) {
                // A response without a body, a code other than "200", or a transport failure only
                // logs or does nothing, so maintainData keeps its last value.
                response.body()?.let {
                    if(it.code != "200") {
                        Log.e(TAG, it.reason)
                    }else {
                        maintainData.value = it.data
                    }
                }
            }

            override fun onFailure(call: Call<MaintainModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }
}
