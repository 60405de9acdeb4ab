/*
 * Loads the user's own coupon page into the inherited web view, and a non-null redirect URL takes
 * precedence over that fixed page.
 */
package com.dravaza.q_commerce_android.views.coupon

import android.os.Bundle
import android.view.View

import com.dravaza.q_commerce_android.views.WebViewFragment

class MyCouponFragment() : WebViewFragment() {
    override fun onStart() {
        super.onStart()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when(this.redirectUrl != null){
            true -> this.loadPageUrl(this.redirectUrl!!)
            else -> this.loadPageUrl("https://quickshop.example/mycoupon")
        }

    }
}
