/*
 * Pools CustomWebView instances per Context. The instance and the pool map sit in the companion,
 * so every manager shares them, and constructing a manager adds three views for its context.
 * getWebView takes views out, recycleWebView resets them and returns them, and release drops a
 * context's pool.
 */
package com.dravaza.q_commerce_android.utils.webviewmanager

import android.content.Context
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.dravaza.q_commerce_android.views.components.webview.CustomWebView

class WebViewManager(ctx: Context) {

    companion object{
        private const val TAG = "WebViewManager"
        private const val WEBVIEW_POOL_SIZE: Int = 3

        private var instance: WebViewManager? = null
        private var webViewPoolMap: MutableMap<Context, MutableList<CustomWebView>>? = null

        /**
         * Reuses the stored instance only when ctx already has a pool; otherwise a new manager
         * builds that pool and becomes the stored instance, leaving other pools untouched.
         */
        fun getInstance(ctx: Context): WebViewManager {
            return if (instance != null && webViewPoolMap?.get(ctx) != null) {
                instance as WebViewManager
            }
            else {
                WebViewManager(ctx).also {
                    instance = it
                }
            }
        }

        // Called when ctx is destroyed: its pool goes with it, so the map keeps no dead activity.
        fun release(ctx: Context) {
            webViewPoolMap?.remove(ctx)
        }
    }

    init {
        createContextWebView(ctx)
    }

    private fun createContextWebView(ctx: Context) {
        if(webViewPoolMap == null) {
            webViewPoolMap = mutableMapOf()
        }
        webViewPoolMap?.put(ctx, mutableListOf())
        for(i in 0 until WEBVIEW_POOL_SIZE) {
            webViewPoolMap?.get(ctx)?.add(CustomWebView(ctx))
        }
    }

    fun initial() {}

    /**
     * An empty pool is refilled with three views first. ctx needs a pool from getInstance: after
     * release the lookup is null and the !! throws.
     */
    fun getWebView(ctx: Context): CustomWebView {
        if (webViewPoolMap?.get(ctx)?.size == 0) {
            createContextWebView(ctx)
        }
        return webViewPoolMap?.get(ctx)?.removeAt(0)!!
    }

     fun recycleWebView(ctx: Context, webView: CustomWebView) {
        webView.run {
            clearCache(true)
            clearFormData()
            clearMatches()
            clearSslPreferences()
            clearDisappearingChildren()
            clearAnimation()
            clearFocus()
            InstrumentationCallbacks.loadUrlCalled(this)
            loadUrl("about:blank")
            clearHistory()
        }

        webViewPoolMap?.get(ctx)?.add(webView)

    }

}
