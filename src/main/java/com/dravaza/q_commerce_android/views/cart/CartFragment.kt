/*
 * Shows the cart in the shared WebView: once the view exists it loads a pending redirectUrl or
 * else the express cart page, both through loadPageUrl so the cookie and history rules apply.
 */
package com.dravaza.q_commerce_android.views.cart

import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.WebViewFragment

class CartFragment: WebViewFragment() {
    companion object {
        const val CART_BROADCAST_KEY = "com.qcommerce.cart.broadcast"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        redirectUrl?.let {
            loadPageUrl(it)
        } ?: run {
            val url = "https://express.shop.example/cart"
            loadPageUrl(url)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Posts a call to the page's callWebFn with the JSON
     * {"fnName":"sendDispatchData","params":{"data":...}}, where data is the stored dispatch data
     * or an empty string, wrapped in single quotes.
     */
    private fun fetchDispatchData() {

        mWebVw!!.post {
            context?.let { ctx->
                val data = UserInfoManager.getInstance().getDispatchData(ctx)
                val innerMap = mapOf("data" to (data?:"")  )
                val outerMap = mapOf("fnName" to "sendDispatchData" , "params" to innerMap )
                val script = String.format("javascript:callWebFn('%s')",Gson().toJson(outerMap))
                mWebVw!!.loadUrl(script)
            }
        }
    }
}
