package com.dravaza.q_commerce_android.views.product

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.views.WebViewFragment

class ProductFragment : WebViewFragment() {

    private var productNo: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = "https://shop.example/product/$productNo"
        // A non-null redirectUrl wins over the product page. setProductNo must be called before the
        // view is created.
        if (redirectUrl != null) {
            loadPageUrl(redirectUrl!!)
        } else {
            loadPageUrl(url)
        }
    }

    fun setProductNo(prod: String) {
        productNo = prod
    }

    override fun onStart() {
        super.onStart()
    }
}
