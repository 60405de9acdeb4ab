/*
 * Loads Constants.MEMBER_MAINTAIN_URL into the base WebViewFragment's page once
 * super.onViewCreated has set up the view.
 */
package com.dravaza.q_commerce_android.views.member

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.views.WebViewFragment

class MemberMaintainFragment : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadPageUrl(Constants.MEMBER_MAINTAIN_URL)
    }
}
