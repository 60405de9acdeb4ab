package com.dravaza.q_commerce_android.viewmodels.index

import android.util.Log
import com.dravaza.q_commerce_android.models.log.LogBQ
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The home page's timing log needs no answer; a failure is only logged.
 */
class HomeLogCallback : Callback<LogBQ> {
    override fun onResponse(call: Call<LogBQ>, response: Response<LogBQ>) {}

    override fun onFailure(call: Call<LogBQ>, t: Throwable) {
        Log.e("HomeLogCallback", t.message.toString())
    }
}
