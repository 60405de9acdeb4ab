package com.dravaza.q_commerce_android.views.mgm

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class GuideFragment : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-null redirectUrl takes precedence; otherwise the fixed guide page is loaded.
        if (redirectUrl != null) {
            loadPageUrl(redirectUrl!!)
        }else{
            loadPageUrl("https://shop.example/mgm/guide")
        }

    }

    override fun onStart() {
        super.onStart()
    }

}
