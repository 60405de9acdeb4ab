/*
 * Loads Constants.RECEIVERV2_URL into the base WebViewFragment's page once super.onViewCreated has
 * set up the view.
 */
package com.dravaza.q_commerce_android.views.receiver

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.views.WebViewFragment

class ReceiverFragmentV2 : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPageUrl(Constants.RECEIVERV2_URL)
    }
}
