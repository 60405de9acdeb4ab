/*
 * Once its view exists, loads a web page into the inherited WebViewFragment: redirectUrl when one
 * is set, otherwise a fixed search address.
 */
package com.dravaza.q_commerce_android.views.search

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class SearchFragment : WebViewFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (redirectUrl != null) {
            loadPageUrl(redirectUrl!!)
        } else {
            loadPageUrl("https://shop.example/search")
        }
    }

    override fun onStart() {
        super.onStart()
    }
}
