/*
 * Once its view exists, loads a dispatch settings page into the inherited WebViewFragment, adding
 * a showDetail query flag when isShowDetail is true, so that field must be set before the view is
 * created.
 */
package com.dravaza.q_commerce_android.views.store

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class StoreFragment : WebViewFragment() {

    var isShowDetail : Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var urlString = ""
        if (isShowDetail) {
            urlString = "https://shop.example/dispatch/setting?showDetail=1"
        } else {
            urlString = "https://shop.example/dispatch/setting"
        }
        loadPageUrl(urlString)
    }

    override fun onStart() {
        super.onStart()
    }
}
