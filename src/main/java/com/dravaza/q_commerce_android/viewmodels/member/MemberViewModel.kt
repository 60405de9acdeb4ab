/*
 * Backs the member page. fetchData loads the profile into memberData and the stored member,
 * getMyTicket loads the coupons into ticketData, and doLogout asks the server to end the session.
 * Results arrive in Retrofit callbacks and are set on the LiveData there. Non-"200" answers and
 * failures are logged or dropped, and the LiveData keeps its old value.
 */
package com.dravaza.q_commerce_android.viewmodels.member

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dravaza.q_commerce_android.models.index.TicketData
import com.dravaza.q_commerce_android.models.index.TicketModel
import com.dravaza.q_commerce_android.models.logout.LogoutModel
import com.dravaza.q_commerce_android.models.member.MemberData
import com.dravaza.q_commerce_android.models.member.MemberModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The member page's profile and coupons, and the sign-out.
 */
class MemberViewModel(application: Application) : BaseViewModel(application) {
    private val qCommerceApi by lazy { ApiService(application) }

    val memberData = MutableLiveData<MemberData>()
    val ticketData = MutableLiveData<List<TicketData>>()

    /**
     * The profile is stored too, so the pages that read the stored member see the fresh one.
     */
    override fun fetchData() {
        qCommerceApi.memberProfileAPI().enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {
                response.body()?.let {
                    // A non-"200" answer leaves both the shown profile and the stored one
                    // unchanged; a null body is ignored without a log.
                    if (it.code != "200") {
                        Log.e(TAG, it.reason)
                        return
                    }
                    // Stored first, so the stored member already matches when observers of
                    // memberData react.
                    UserInfoManager.getInstance().saveMemberData(getApplication(), Gson().toJson(it.data))
                    memberData.value = it.data
                }
            }

            override fun onFailure(call: Call<MemberModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }

    fun getMyTicket() {
        qCommerceApi.myTicketAPI().enqueue(object : Callback<TicketModel> {
            override fun onResponse(call: Call<TicketModel>, response: Response<TicketModel>) {
                // A null body or any code but "200" leaves ticketData as it was, without a log.
                response.body()?.takeIf { it.code == "200" }?.let { ticketData.value = it.data }
            }

            override fun onFailure(call: Call<TicketModel>, t: Throwable) {
                Log.e(TAG, t.message.toString())
            }
        })
    }

    /**
     * Ends the session on the server; the callback runs whatever the answer, so the app signs out
     * even offline.
     */
    fun doLogout(callback: () -> Unit) {
        // A missing access token is sent as an empty string; the call is still made.
        val accessToken = UserInfoManager.getInstance().getAccessToken(getApplication()) ?: ""
        qCommerceApi.logoutAPI(accessToken).enqueue(object : Callback<LogoutModel> {
            override fun onResponse(call: Call<LogoutModel>, response: Response<LogoutModel>) {
                // The answer isn't read, so a refusal by the server still signs out locally.
                callback()
            }

            override fun onFailure(call: Call<LogoutModel>, t: Throwable) {
                callback()
            }
        })
    }
}
