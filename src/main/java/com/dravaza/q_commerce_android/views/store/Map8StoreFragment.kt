/*
 * Once its view exists, loads a settings page into the inherited WebViewFragment, choosing the
 * showDetail variant of the address from isShowDetail.
 */
package com.dravaza.q_commerce_android.views.store

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class Map8StoreFragment : WebViewFragment() {
    /**
     * Must be set before the view is created, because onViewCreated reads it only once.
     */
    var isShowDetail : Boolean = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var urlString = ""
        if (isShowDetail) {
            urlString = "https://shop.example/dispatchV2/setting?showDetail=1"
        } else {
            urlString = "https://shop.example/dispatchV2/setting"
        }
        loadPageUrl(urlString)
    }

    override fun onStart() {
        super.onStart()
    }
}
