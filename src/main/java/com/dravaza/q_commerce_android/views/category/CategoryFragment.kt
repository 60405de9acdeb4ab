/*
 * Shows the category list in the inherited web view, adding the current store id as a storeId
 * query parameter to either the redirect URL or the default list page.
 */
package com.dravaza.q_commerce_android.views.category

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.WebViewFragment

class CategoryFragment() : WebViewFragment() {
    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires this fragment to be hosted by MainContainerActivity, and a missing
        // store id becomes an empty string.
        val storeId = UserInfoManager.getInstance().getStoreId(this.activity as MainContainerActivity) ?: ""
        when (this.redirectUrl != null) {
            true -> this.loadPageUrl("${this.redirectUrl}?storeId=$storeId")
            else -> this.loadPageUrl("https://quickshop.example/category/list?storeId=$storeId")
        }
    }

}
