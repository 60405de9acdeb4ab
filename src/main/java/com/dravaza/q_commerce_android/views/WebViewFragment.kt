/*
 * Hosts a pooled CustomWebView inside the layout frame and keeps it in step with the app.
 * onViewCreated takes a view from WebViewManager and adds it to the frame, and subclasses then
 * load pages through loadPageUrl or loadPageContent. Each URL load or URL change first copies the
 * stored user cookie onto a matching store domain. A receiver registered in onStart reloads the
 * page on order or cart broadcasts. onDestroyView and onDestroy hand the view back to the pool.
 */
package com.dravaza.q_commerce_android.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.utils.webviewmanager.WebViewManager
import com.dravaza.q_commerce_android.views.components.webview.CustomWebView

abstract class WebViewFragment: Fragment() {
    protected var callback: ControllerTitleDisplayCallback?=null
    /**
     * When non-null, CartFragment's onViewCreated loads this URL instead of its default page, and
     * onResume then clears it.
     */
    var redirectUrl: String? = null
    private var intentUrl: String = ""
    private var pageError = false
    /**
     * The first layer view for webview
     */
    protected var mWebVwFrame: LinearLayout? = null
    /**
     * the webview for displaying web pages
     */
    protected var mWebVw: CustomWebView? = null

    companion object {
        // store website domains
        val CarrefourDomains = listOf(
            "https://shop.example/",
            "https://quickshop.example/",
            "https://express.shop.example/"
        )
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs before inflation; with no active connected network MainContainerActivity is asked
        // to pop back, but the layout is still inflated and returned.
        checkNetwork()
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_webview, container, false)
    }


    private fun checkNetwork() {
        val connectivityManager : ConnectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected)
        {
            (activity as MainContainerActivity).popBack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebVwFrame = view.findViewById(R.id.main_webview_frame)
        // The WebView comes from a shared pool rather than the layout, so it is added to the frame
        // by hand with full-size params and must go back through recycleWebView.
        mWebVw = WebViewManager.getInstance(requireContext()).getWebView(requireContext())
        mWebVw?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        mWebVwFrame?.addView(mWebVw)

        // Only URL changes are handled, so navigation inside the page onto a store domain also
        // gets the cookie; finish and error events are ignored.
        mWebVw?.setPageFinishedCallback(object:CustomWebView.PageFinishedCallback{
            override fun onChangeUrl(url:String) {
                checkSetC4Cookie(url)
            }

            override fun finished(canBack: Boolean) {
            }

            override fun onError() {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // A pending redirect is loaded once, by the page's onViewCreated. Clearing it stops later
        // views of the page from loading the same page again.
        if (redirectUrl != null) {
            redirectUrl = null
        }
    }

    /**
     * Sets the UserInfoManager cookie, or an empty string when none is stored, on the first prefix
     * the URL starts with, then flushes it to storage. A null URL, a detached fragment or a URL
     * outside the list leaves cookies untouched.
     */
    private fun checkSetC4Cookie(url: String?) {
        url?.let { urlInStr ->
            context?.let { safeCtx ->
                CarrefourDomains.find { urlInStr.startsWith(it) }?.let { carrefourDomain ->
                    val cookieStr = UserInfoManager.getInstance().getCookie(safeCtx)
                    CookieManager.getInstance().run {
                        setAcceptCookie(true)
                        setCookie(
                            carrefourDomain,
                            if (cookieStr != null) cookieStr else ""
                        )
                        flush()
                    }
                }
            }
        }
    }

    interface ControllerTitleDisplayCallback{
        fun pageFinished()
    }

    /**
     * Uses only the WebView's own history, which loadPageUrl clears, so pages from before the last
     * loadPageUrl cannot be reached.
     */
    open fun backPage(){
        mWebVw?.run {
            if (canGoBack()) {
                goBack()
            }
        }
    }

    protected fun loadPageUrl(url:String) {
        checkSetC4Cookie(url)
        mWebVw?.let { vw ->
            vw.loadUrl(url)

            // loadUrl is asynchronous, so history is cleared a second later, once the new page can
            // be in the list. backPage then cannot return to pages from before this load. A view
            // this page has given back to the pool meanwhile is left alone.
            Handler().postDelayed({
                if (mWebVw === vw) vw.clearHistory()
            }, 1000)
        }

    }

    /**
     * Takes an HTML string with a null base URL; unlike loadPageUrl it sets no cookie and keeps
     * history.
     */
    protected fun loadPageContent(content:String) {
        mWebVw?.loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
    }


    /**
     * One receiver is registered with two filters, one per action; RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out.
     */
    override fun onStart() {
        super.onStart()
        activity?.let {
            ContextCompat.registerReceiver(
                it,
                mBroadcastReceiver,
                IntentFilter("com.qcommerce.global.broadcast"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        activity?.let {
            ContextCompat.registerReceiver(
                it,
                mBroadcastReceiver,
                IntentFilter("com.qcommerce.updateCart.broadcast"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }


    /**
     * Reloads in two cases: a global broadcast with method "reloadOrder" while the current URL
     * contains order/detail, or a cart broadcast with method "updateCart" at any URL. Both also
     * need a non-null context; other actions or methods do nothing.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == "com.qcommerce.global.broadcast") {
                    val bundle = it.extras
                    bundle?.let { ex ->
                        ex.get("method")?.let { m ->
                            if (m == "reloadOrder") {
                                mWebVw?.let { wv ->
                                    wv.url?.let { url ->
                                        if (url.contains("order/detail") && ctx != null)
                                            wv.reload()
                                    }
                                }
                            }
                        }
                    }
                }

                if (it.action == "com.qcommerce.updateCart.broadcast") {
                    val bundle = it.extras
                    bundle?.let { ex ->
                        ex.get("method")?.let { m ->
                            if (m == "updateCart" && ctx != null) {
                                mWebVw?.let { wv ->
                                    wv.reload()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches the pooled view and returns it to WebViewManager, then nulls the field, so a second
     * call does nothing and a pending clearHistory from loadPageUrl sees the view is gone.
     */
    fun destoryResources() {
        mWebVw?.let { wv ->
            mWebVwFrame?.removeView(wv)
            WebViewManager.getInstance(requireContext()).recycleWebView(requireContext(), wv)
        }
        mWebVw = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view's WebView goes back to the pool; onViewCreated takes one again.
        destoryResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver stays registered while the fragment is stopped; destoryResources here does
        // nothing if onDestroyView already ran.
        activity?.unregisterReceiver(mBroadcastReceiver)
        destoryResources()
    }
}
