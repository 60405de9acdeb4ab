/*
 * A web page inside the app: once the view exists, it loads Constants.MEMBER_DELETE_URL, and
 * everything else comes from WebViewFragment.
 */
package com.dravaza.q_commerce_android.views.delectaccount

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.views.WebViewFragment

class DelectFragment : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPageUrl(Constants.MEMBER_DELETE_URL)
    }
}
