/*
 * Builds a Retrofit client for the API base URL whose OkHttp interceptor stamps every request with
 * session headers read from UserInfoManager. Subclasses override getRetrofit to add more handling.
 */
package com.dravaza.q_commerce_android.network

import android.content.Context

import com.dravaza.q_commerce_android.utils.stores.UserInfoManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class RequestManager(url: String) {
    private var currentRetry = 0
    private val retryRefreshTimes = 5

    /**
     * A qcommerce.api.base system property, when set, takes precedence over the constructor URL.
     */
    protected var mUrl = System.getProperty("qcommerce.api.base") ?: url

    open fun getRetrofit(context: Context?): Retrofit {
        // No timeouts are set here, so OkHttp's defaults apply.
        val client = OkHttpClient.Builder()
        client.addInterceptor { chain ->
            val token = context?.let { UserInfoManager.getInstance().getToken(it) }
            val accessToken = context?.let {
                UserInfoManager.getInstance().getAccessToken(it)
            }
            val cookie = context?.let {
                UserInfoManager.getInstance().getCookie(it)
            }

            val request = chain.request()
                .newBuilder()
                .header("qc-Auth", token ?: "")
                .header("OCA-Token", accessToken ?: "")
                .header("CC-Auth", cookie ?: "")
                .method(chain.request().method, chain.request().body)
                .build()
            chain.proceed(request)
        }
        val okHttpClient = client.build()
        val retrofitBuilder = Retrofit.Builder().baseUrl(mUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
        return retrofitBuilder.build()
    }
}
