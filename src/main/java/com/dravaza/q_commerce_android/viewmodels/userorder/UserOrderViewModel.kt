/*
 * Loads the user's orders from the last 90 days, splits them into dispatch and finished lists, and
 * publishes the result through orderData; it also sends reorder requests. Both requests report
 * their outcome through an optional UserOrderGetDataCallback with FINISHED or FAILED. FAILED
 * carries either the server's reason or a fixed message. The order and payment status ids in the
 * enums decide how rows are split.
 */
package com.dravaza.q_commerce_android.viewmodels.userorder

import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.dravaza.q_commerce_android.models.userorder.OrderData
import com.dravaza.q_commerce_android.models.userorder.ReOrder
import com.dravaza.q_commerce_android.models.userorder.UserOrder
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.viewmodels.BaseViewModel
import java.text.SimpleDateFormat
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class UserOrderViewModel(application: Application) : BaseViewModel(application) {

    private val qCommerceApi: ApiService by lazy { ApiService(application) }

    val orderData = MutableLiveData<OrderData>()

    /**
     * Each id is compared with a row's order_status_id when the lists are built.
     */
    enum class OrderType(val id: Int) {
        DISPATCH(20), FINISHED(30), CANCEL(40), TEN(10)
    }

    /**
     * WAIT decides whether a status-10 order goes to dispatch or to finished.
     */
    enum class PaymentStatus(val id: Int) {
        NONE(0), WAIT(15)
    }

    enum class CallbackState {
        FINISHED, FAILED
    }

    interface UserOrderGetDataCallback {
        fun finished(state: CallbackState, message: String?)
    }

    /**
     * The base override does nothing; callers use the overload below, which accepts a callback.
     */
    override fun fetchData() {}

    fun fetchData(callback:UserOrderGetDataCallback?) {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val currentDate = Date()
        // The L suffix keeps the product Long: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms, which
        // exceeds Int's maximum of 2,147,483,647. Both dates are formatted in the device's default
        // time zone.
        val start = sdf.format(Date(currentDate.time - 90L * 24 * 60 * 60 * 1000))
        val end = sdf.format(currentDate)


        // start is 90 days earlier and end is today, passed in that order.
        qCommerceApi.orderAPI(start, end).enqueue(object : Callback<UserOrder> {
            override fun onResponse(call: Call<UserOrder>, response: Response<UserOrder>) {
                response.body()?.let {
                    if(it.code != "200") {
                        Log.e(TAG, it.reason)
                        if(callback != null)
                            callback.finished(CallbackState.FAILED, it.reason)
                    } else {
                        // For example, status 20, or status 10 with payment 15, goes here; status
                        // 10 with payment 0 goes to finished; status 50 goes to neither list.
                        val dispatchList = it.data.rows.filter {
                            order -> order.order_status_id == OrderType.DISPATCH.id ||
                            (order.order_status_id == OrderType.TEN.id && order.payment_status_id == PaymentStatus.WAIT.id)
                        }
                        // Finished holds status 40, 30, or 10 unless it awaits payment (that one
                        // is in dispatch); other statuses land in neither.
                        val finishedList = it.data.rows.filter {
                            order -> order.order_status_id == OrderType.CANCEL.id ||
                                (order.order_status_id == OrderType.TEN.id && order.payment_status_id != PaymentStatus.WAIT.id) ||
                                order.order_status_id == OrderType.FINISHED.id
                        }

                        // The lists are stored on the response's data object before it is posted,
                        // so observers receive the rows and both split lists together.
                        it.data.dispatchData = dispatchList
                        it.data.finishedData = finishedList

                        orderData.value = it.data

                        if(callback != null)
                            callback.finished(CallbackState.FINISHED, null)
                    }
                } ?: onFailure(call, HttpException(response)) // an error status has no body
            }

            // Transport failures are logged and reported as FAILED.
            override fun onFailure(call: Call<UserOrder>, t: Throwable) {
                Log.e(TAG, t.message.toString())
                if(callback != null)
                    callback.finished(CallbackState.FAILED, "系統異常，請稍後再試")
            }
        })
    }

    /**
     * Asks the server to reorder the given order number; on success only the callback is notified,
     * and orderData is not refreshed.
     */
    fun reorder(orderNo: String, callback:UserOrderGetDataCallback?) {
        qCommerceApi.reorderAPI(orderNo).enqueue(object : Callback<ReOrder> {
            override fun onResponse(call: Call<ReOrder>, response: Response<ReOrder>) {
                response.body()?.let {
                    if(it.code != "200") {
                        Log.e(TAG, it.reason)
                        if(callback != null)
                            callback.finished(CallbackState.FAILED, it.reason)
                    } else {
                        if(callback != null)
                            callback.finished(CallbackState.FINISHED, null)
                    }
                } ?: onFailure(call, HttpException(response)) // an error status has no body
            }

            override fun onFailure(call: Call<ReOrder>, t: Throwable) {
                Log.e(TAG, t.message.toString())
                if(callback != null)
                    callback.finished(CallbackState.FAILED, "系統異常，請稍後再試")
            }

        })
    }
}
