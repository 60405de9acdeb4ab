/*
 * Builds Retrofit clients whose OkHttp interceptor attaches session headers from UserInfoManager
 * and checks each successful reply for app-level session codes. handleResponse sends the request
 * and peeks at the JSON body. On code 440 it calls refreshApiTokenProcessValid under a shared
 * lock, and if that succeeds it closes the reply and resends with freshly read headers. The
 * refresh uses a separate Retrofit with no interceptor and shares one currentRetry counter across
 * all callers. A 401 reply, or a refresh that runs out of retries or is rejected, ends in
 * callRelogin's package-local broadcast.
 */
package com.dravaza.q_commerce_android.network

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.gson.Gson
import com.dravaza.q_commerce_android.models.member.MemberRefreshModel
import com.dravaza.q_commerce_android.models.network.ResponseDataModel
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * Adds session handling to RequestManager. It resends after app code 440 once the cookie is
 * refreshed (at most retryRefreshTimes times for one call), and broadcasts a relogin on 401 or a
 * failed refresh.
 */
class QCommerceRequestManager(url: String): RequestManager(url) {
    /**
     * Counts failed refresh HTTP calls across all callers; it is reset to 0 on any 200 reply or
     * once retries run out.
     */
    private var currentRetry = 0
    private val retryRefreshTimes = 5
    /**
     * Serializes token refresh between concurrent requests that hit 440.
     */
    private val lock = Any()

    /**
     * URL substrings whose responses skip all body checks; addIgnoreApis replaces the list rather
     * than appending to it.
     */
    private var ignoreApis = listOf<String>()
    fun addIgnoreApis(urls: List<String>) {
        ignoreApis = urls
    }

    override fun getRetrofit(context: Context?): Retrofit {
        val client = OkHttpClient.Builder()
        client.connectTimeout(60, TimeUnit.SECONDS)
        client.readTimeout(60, TimeUnit.SECONDS)
        client.addInterceptor { chain ->
            handleResponse(context, chain)
        }
        val okHttpClient = client.build()
        val retrofitBuilder = Retrofit.Builder().baseUrl(mUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
        return retrofitBuilder.build()
    }

    private fun handleResponse(context: Context?, chain: Interceptor.Chain, resends: Int = 0) : Response {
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
            .method(chain.request().method, chain.request().body).build()

        val response = chain.proceed(request)

        // A substring match is enough: an entry of "login" exempts every URL that contains it.
        ignoreApis.forEach { ignoreApi ->
            if(request.url.toString().contains(ignoreApi)) {
                return response
            }
        }

        if (response.code == 200) {
            response.body?.run {
                val source = source()
                // Buffers the whole body and reads a clone, so the original bytes stay in the
                // source for Retrofit's converter downstream.
                source.request(Long.MAX_VALUE)
                val buffer = source.buffer.clone()
                val charset = Charset.forName("UTF-8")
                val results = buffer.readString(charset)
                Log.e("QCommerceRequestManager", "handleResponse: $results")
                // An empty body parses to null and is returned as it came.
                val result = Gson().fromJson(results, ResponseDataModel::class.java)

                // resends runs from 0 to 4 here, so a call is resent at most 5 times; a sixth 440
                // is returned to the caller unchanged.
                if (result?.code == "440" && context != null && resends < retryRefreshTimes) {
                    val keepCookie = context?.let {
                        UserInfoManager.getInstance().getCookie(it)
                    }
                    // The cookie read before the lock lets a thread that waited here see that
                    // another thread already refreshed it, and resend without a new refresh. The
                    // resend runs inside the lock, which is reentrant, so a nested 440 in the
                    // recursion does not block itself while other threads wait.
                    synchronized(lock) {
                        //只要cookie不一樣就可以return教他retry(?
                        //cookie一樣
                        //更新cookie
                        //如果更新成功就retry
                        //抓出來新的token和cookie
                        if (refreshApiTokenProcessValid(context,keepCookie)) {
                            // The earlier reply must be closed before proceeding again on the same
                            // chain.
                            response.close()
                            return handleResponse(context,chain, resends + 1) // recursive
                        }
                    }
                }

                // A 401 in the body broadcasts relogin, but the reply still goes back to the
                // caller.
                if (result?.code == "401") {
                    // 提醒使用者需要重新登入
                    callRelogin(context)
                }
            }
        }

        return response
    }

    fun refreshApiTokenProcessValid(context: Context?, keepCookie: String?) : Boolean {
        // No interceptor is attached, so this call carries only the qc-Auth header given below and
        // its reply never re-enters handleResponse.
        val retrofitBuilder = Retrofit.Builder().baseUrl(mUrl).addConverterFactory(GsonConverterFactory.create())
        val retrofit = retrofitBuilder.build()
        if (context != null) {
            val newCookie = UserInfoManager.getInstance().getCookie(context)
            // A different cookie means another request refreshed it after keepCookie was read, so
            // the caller can resend at once.
            if(keepCookie != newCookie) {
                //這邊是自己家刷過見怪了
                return true // refresh success
            }

            UserInfoManager.getInstance().getRefreshToken(context)
            val service: RefreshApiService = retrofit.create(
                RefreshApiService::class.java)
            val token = UserInfoManager.getInstance().getToken(context)
            val request: Call<MemberRefreshModel> =
                service.getMemberRefreshApi(token ?: "")
            // execute() blocks the interceptor's thread until the refresh reply arrives.
            val response = request.execute()

            val statusCode = response.code()
            // Example: with currentRetry at 0, the first five failures recurse (counter 1 to 5).
            // The sixth makes the check false, resets the counter, broadcasts relogin and returns
            // false, so at most six requests are sent.
            if (statusCode != 200) {
                //retry
                if(needRetryRefreshTokenTimes()) {
                    return refreshApiTokenProcessValid(context,keepCookie)
                }else {
                    cleanRetryRefreshTokenTimes()
                    //提醒使用者需要重新登入
                    callRelogin(context)
                    return false // refresh failed
                }

            } else {
                cleanRetryRefreshTokenTimes()
                val memberRefreshModel = response.body()
                memberRefreshModel?.run {
                    /*
                    * 如果發生兩個request競爭寫入cookie，則會發生下列情況
                    * 這時候還需要retry一次
                    * */
                    if(code == "500" && reason.contains("Two concurrent requests tried to write to")) {
                        return true
                    }

                    if (code != "200") {
                            //提醒使用者需要重新登入
                            callRelogin(context)
                        return false // refresh failed
                    }
                    // Stores the new cookie so the resend in handleResponse reads it into CC-Auth.
                    UserInfoManager.getInstance().saveCookie(context,
                        data.cookie
                    )
                    return true // refresh success
                }
            }
        }

        // Reached on a null context or a 200 reply with an empty body.
        return false // refresh failed
    }

    private fun callRelogin(context: Context?) {
        // With no context nothing is sent.
        context?.run {
            Intent().run {
                action = "com.qcommerce.global.broadcast"
                val bundle = Bundle().apply {
                    putString("method", "relogin")
                }

                putExtras(bundle)
                // Limiting the broadcast to this app's package keeps it from reaching other apps.
                setPackage(packageName)
                sendBroadcast(this)
            }
        }
    }

    private fun needRetryRefreshTokenTimes(): Boolean {
        if(currentRetry < retryRefreshTimes) {
            currentRetry += 1
            return true
        }

        return false
    }

    private fun cleanRetryRefreshTokenTimes() {
        currentRetry = 0
    }

    interface RefreshApiService {
        /**
         * The path is resolved against mUrl.
         */
        @GET(GET_MEMBER_REFRESH_API)
        fun getMemberRefreshApi(@Header("qc-Auth") token: String): Call<MemberRefreshModel>
    }

    companion object {
        const val GET_MEMBER_REFRESH_API = "v1/qc-site/Api-refreshSession"
    }
}
