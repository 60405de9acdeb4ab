/*
 * Holds a text value in showTextLiveData for the UI to observe. The value is set either directly
 * through updateShowText or from the first entry of the sample endpoint's data list when fetchData
 * completes. Both paths write the same LiveData, so whichever runs last wins.
 */
package com.dravaza.q_commerce_android.viewmodels.sample

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dravaza.q_commerce_android.models.sample.SampleModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SampleViewModel(application: Application) : BaseViewModel(application) {

    val showTextLiveData = MutableLiveData<String>()

    private val sampleApi: ApiService by lazy { ApiService(application) }

    /**
     * Assigns value directly, so it must be called on the main thread.
     */
    fun updateShowText(text: String) {
        showTextLiveData.value = text
    }

    override fun fetchData() {
        sampleApi.sampleAPI().enqueue(object : Callback<SampleModel> {
            // Failures are only logged, and the shown text stays as it was.
            override fun onFailure(call: Call<SampleModel>, t: Throwable) {
                Log.e("SAMPLE_LOG", t.message.toString())
            }

            override fun onResponse(call: Call<SampleModel>, response: Response<SampleModel>) {
                response.body()?.let {
                    // Only the first element is shown; an empty data list leaves the text unchanged.
                    it.data.firstOrNull()?.let { first -> showTextLiveData.value = first }
                }
            }
        })
    }
}
