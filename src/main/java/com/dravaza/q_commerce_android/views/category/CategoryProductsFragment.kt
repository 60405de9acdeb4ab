/*
 * Opens one category's product page in the inherited web view, using the redirect URL instead
 * whenever it is non-null.
 */
package com.dravaza.q_commerce_android.views.category

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class CategoryProductsFragment() : WebViewFragment() {

    private var categoryId = ""

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (this.redirectUrl != null) {
            true -> this.loadPageUrl(this.redirectUrl!!)
            else -> this.loadPageUrl("https://quickshop.example/category/product/$categoryId")
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated reads categoryId to build
     * the default page path and later calls do not reload the page.
     */
    fun setCategoryId(id: String) {
        this.categoryId = id
    }

}
