/*
 * Loads redirectUrl when it is set and the fixed smart-recipe page otherwise, once the fragment's
 * view is created.
 */
package com.dravaza.q_commerce_android.views.recipe

import android.os.Bundle
import android.view.View
import com.dravaza.q_commerce_android.views.WebViewFragment

class RecipeFragment : WebViewFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-null redirectUrl replaces the default recipe page.
        if (redirectUrl != null) {
            loadPageUrl(redirectUrl!!)
        } else {
            loadPageUrl("https://shop.example/smart-recipe")
        }
    }

    override fun onStart() {
        super.onStart()
    }
}
