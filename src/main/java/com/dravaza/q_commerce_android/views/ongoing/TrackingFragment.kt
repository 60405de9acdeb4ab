/*
 * Builds an order-detail URL from the values set through its three setters and loads it when the
 * view is created, so the setters must be called before that point.
 */
package com.dravaza.q_commerce_android.views.ongoing

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.views.WebViewFragment

class TrackingFragment : WebViewFragment() {

    private var withQuery: Boolean = false
    private var orderNo: String = ""
    private var querySource: String = ""

    fun setQuerySource(query: String) {
        querySource = query
    }

    fun setOrderNo(nubmer: String) {
        orderNo = nubmer
    }

    fun setQuery(query: Boolean) {
        withQuery = query
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only whether querySource is empty matters, and the appended value is always "list"; for
        // example withQuery true, orderNo "A1" and a non-empty source give
        // ".../order/detail/A1?from=cart&query_source=list".
        val url = if (withQuery) {
            val tmp = "https://shop.example/order/detail/$orderNo?from=cart"
            if (querySource != "") "$tmp&query_source=list" else tmp
        } else {
            val tmp = "https://shop.example/order/detail/$orderNo"
            if (querySource != "") "$tmp?query_source=list" else tmp
        }
        loadPageUrl(url)
    }

    override fun onStart() {
        super.onStart()
    }
}
