package com.dravaza.q_commerce_android.views.mgm

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class GuideFragment : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-null rediretUrl takes precedence; otherwise the fixed guide page is loaded.
        if (rediretUrl != null) {
            loadPageUrl(rediretUrl!!)
        }else{
            loadPageUrl("https://shop.example/mgm/guide")
        }

    }

    override fun onStart() {
        super.onStart()
    }

}
