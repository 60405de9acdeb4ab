/*
 * Shows the app's web pages in a WebView and lets page script call into native code. The
 * constructors run initView, which turns on the host screen's progress dialog, sends popup windows
 * to a new WebView, applies the settings, registers a JavaScriptReceiver and installs a
 * WebViewClient. On each page start the client injects window.callAppFn, so a page can send a JSON
 * message holding fnName and params. JavaScriptReceiver.callAppFn dispatches on fnName and answers
 * by loading javascript:callWebFn('<json>') into the same view. Page progress, errors and URL
 * changes reach the host through PageFinishedCallback. Navigation, HTTP and SSL failures drive the
 * host activity's progress dialog, alerts and back stack.
 */
package com.dravaza.q_commerce_android.views.components.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.appdynamics.eumagent.runtime.networkrequests.OkHttp3
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.dravaza.q_commerce_android.Constants
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.member.MemberData
import com.dravaza.q_commerce_android.networkactivity
import com.dravaza.q_commerce_android.utils.location.GHWLocationHandle
import com.dravaza.q_commerce_android.utils.stores.UserInfoManager
import com.dravaza.q_commerce_android.views.MainContainerActivity
import com.dravaza.q_commerce_android.views.WebViewFragment
import com.dravaza.q_commerce_android.views.inappweb.InappWebActivity
import com.dravaza.q_commerce_android.views.store.StoreActivity

import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.URL
import java.util.Timer
import java.util.TimerTask

import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Host behaviour depends on the Context passed to the constructor. Most checks compare
 * ::class.java with ==, which matches only that exact activity class, so a subclass gets none of
 * them. The HTTP error path and the two error branches in shouldOverrideUrlLoading use is and as?,
 * so those do accept subclasses.
 */
class CustomWebView : WebView {
    /**
     * Null until setPageFinishedCallback is called. Every use goes through ?., so events that
     * happen before a callback is set, or after null is passed, are dropped.
     */
    private var callback: PageFinishedCallback? = null;
    /**
     * finished receives view.canGoBack() after each finished load. onError fires on a load error
     * or on a main-frame HTTP status of 400 or more. onChangeUrl receives every URL the client is
     * asked to navigate to, before it decides where that URL opens.
     */
    interface PageFinishedCallback {
        fun finished(canBack: Boolean);

        fun onError();

        fun onChangeUrl(url: String);
    };

    fun setPageFinishedCallback(cb: PageFinishedCallback?) {
        this.callback = cb;
    }

    constructor(context : Context)
            :super(context) {
        initView(context);
    }

    /**
     * The constructor with an AttributeSet is the one layout inflation uses. Both constructors run
     * the same setup.
     */
    constructor(context : Context, attrs : AttributeSet)
            : super(context, attrs) {
        initView(context);
    }

    /**
     * addJavascriptInterface only takes effect from the next page load. Registering the receiver
     * here, before anything is loaded, means the bridge object already exists when the first
     * onPageStarted injects window.callAppFn.
     */
    private fun initView(context : Context) {

        // Turns the progress dialog on at construction, before any page loads. onPageFinished,
        // onReceivedError or onReceivedSslError turns it off again. The empty catch swallows
        // anything the host throws.
        try {
            if (context::class.java == MainContainerActivity::class.java) {
                (context as MainContainerActivity).progressOn(true);
            }

        } catch (e : Exception) {

        }

        try {
            if (context::class.java == StoreActivity::class.java) {
                (context as StoreActivity).progressOn(true);
            }

        } catch (e : Exception) {

        }

        // Because multiple windows are enabled, window.open and target=_blank links arrive here
        // instead of replacing the current page. The page is given a new, detached WebView that
        // has JavaScript on.
        webChromeClient = object: WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val newWebView = WebView(context);
                newWebView.settings.javaScriptEnabled = true;
                newWebView.webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        try {
                            if (url == "about:blank") {
                                val webViewTransport = resultMsg?.obj as WebView.WebViewTransport;
                                webViewTransport.webView = newWebView;
                                resultMsg.sendToTarget();
                            }
                        } catch (e : Exception) {

                        }
                    }
                };
                // The new view is handed to the page through the WebViewTransport carried in
                // resultMsg. Returning true tells WebView that a window was created.
                val webViewTransport = resultMsg?.obj as WebView.WebViewTransport;
                webViewTransport.webView = newWebView;
                resultMsg.sendToTarget();
                return true;
            }
        };
            
        // setWebContentsDebuggingEnabled is static, so it turns on remote debugging for every
        // WebView in the process, not only this one.
        setWebContentsDebuggingEnabled(true);


        val settings = this.settings;
        settings.javaScriptEnabled = true;
        // Makes window.open and target=_blank go through onCreateWindow above instead of loading
        // in this view.
        settings.setSupportMultipleWindows(true);
        settings.domStorageEnabled = true;
        settings.allowFileAccess = false;

        // Pinch zoom and the zoom buttons are both off, so the page stays at the scale set by the
        // two settings below.
        settings.setSupportZoom(false);
        settings.builtInZoomControls = false;

        // Honours the page's viewport meta tag. When the content is wider than the screen, the
        // view zooms out so the full width fits.
        settings.loadWithOverviewMode = true;
        settings.useWideViewPort = true;

        // An https page may not load any http subresource. Such requests are blocked rather than
        // upgraded.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;


        // Each view gets its own receiver, which keeps this context and this view so it can post
        // replies back. Pages reach it as window.JavaScriptReceiver, and the injected callAppFn
        // wraps it.
        val JSInterface = JavaScriptReceiver(context, this);
        this.addJavascriptInterface(JSInterface, "JavaScriptReceiver");
        // Appends a marker to the default user agent. Server code and page script can use it to
        // tell this app's requests apart from those of an ordinary browser.
        settings.userAgentString = settings.userAgentString + " Android-JSP-APP";



        // Every navigation event goes through this client. It keeps the host's progress dialog in
        // step with loading and turns failures into host screens.
        this.setWebViewClient(object : WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                // Only responses for the main frame count, so a 404 on an image or a script leaves
                // the page alone. For the document itself, any status from 400 up, for example 404
                // or 503, is logged, reported through onError, hides the progress dialog and opens
                // the network screen.
                if (null != request && request.isForMainFrame && errorResponse != null) {
                    val statusCode = errorResponse.statusCode
                    val url = request.url.toString()
                    

                    
                    if (statusCode >= 400) {
                        
                        Log.e("CustomWebView", "HTTP Error: $statusCode for URL: $url")
                        
                        callback?.onError()
                        
                        
                        try {
                            if (context is MainContainerActivity) {
                                (context as MainContainerActivity).progressOff()
                            } else if (context is StoreActivity) {
                                (context as StoreActivity).progressOff()
                            } else if (context is InappWebActivity) {
                                (context as InappWebActivity).progressOff()
                            }
                        } catch (e: Exception) {
                            Log.w("CustomWebView", "Error dismissing progress dialog on HTTP error", e)
                        }
                        
                        
                        // The work is posted to the main looper, so it runs after this callback
                        // has returned. The network screen is started on top, and then the host
                        // pops the failing page from its own stack.
                        Handler(context.mainLooper).post {
                            val intent = Intent(context, networkactivity::class.java)
                            context.startActivity(intent)
                            
                            if (context is MainContainerActivity) {
                                (context as MainContainerActivity).popBack();
                            } else if (context is StoreActivity) {
                                (context as StoreActivity).popBack();
                            } else if (context is InappWebActivity) {
                                (context as InappWebActivity).popBack()
                            }
                        }
                    }
                }
            }

            // Fetches the URL with the stored cookie and wraps the body for the WebView.
            @Throws(IOException::class)
            private fun getNewResponse(url: String, headers: Map<String, String>?): WebResourceResponse {
                
                // Sends the stored cookie, or an empty cookie header when none is stored, followed
                // by each header the caller supplies. OkHttp's addHeader appends rather than
                // replaces, so a cookie header from the caller goes out as a second one.
                var cookie = UserInfoManager.getInstance().getCookie(context);
                val client = OkHttpClient();
                val request = Request.Builder()
                    .url(url.trim())
                    .addHeader("cookie", cookie ?: "");

                for (key in headers?.keys ?: setOf()) {
                    request.addHeader(key, headers?.get(key) ?: "");
                }

                // First the request builder is reported to the instrumentation hook, then the call
                // runs synchronously through the Firebase Performance wrapper. execute blocks, so
                // it must run off the main thread, where Android throws
                // NetworkOnMainThreadException.
                OkHttp3.Request.Builder.build.Enter(request);
                var response = FirebasePerfOkHttpClient.execute(client.newCall(request.build()));

                var input: InputStream?;
                // Starts from the body's media type, which holds only the top-level part such as
                // "text". If the response has a Content-Type header, that header replaces it.
                var contentType : String? = response?.body?.contentType()?.type;
                contentType = response?.header("Content-Type", contentType);
                // Cuts the content type down to the MIME type. For example, "text/html;
                // charset=utf-8" first loses "charset=utf-8", leaving "text/html; ". Then the ";"
                // is removed and the rest trimmed, giving "text/html".
                if (contentType?.lowercase()?.contains("charset=utf-8") == true) {
                    contentType = contentType.replace("charset=utf-8", "");
                }
                if (contentType != null) {
                    if (contentType.contains(";")) {
                        contentType = contentType.replace(";", "").trim();
                    }
                }
                // The stream stays open and the WebView reads it. It is null when the response has
                // no body.
                input = response.body?.byteStream();

                return WebResourceResponse(contentType, response.header("Content-Type", "utf-8"), input);
            }
            // Returning true stops this view from loading the URL, while super's result lets it
            // load as usual. onChangeUrl hears every URL first, including those handed to another
            // app. When request is null, the URL becomes the text "null".
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString();
                
                callback?.onChangeUrl(url);

                // Three payment URL prefixes leave the WebView through an ACTION_VIEW intent, so
                // whichever installed app handles them opens them.
                if (url.startsWith("https://web-pay.line.me/web")
                    || url.startsWith("carrefourone://")
                    || url.startsWith("jkos://")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // The payment app is not installed: the page stays as it is.
                    }
                    return true
                } else if (url.contains(Constants.WEB_DOMAIN) || (context::class.java == InappWebActivity::class.java)) {
                    // A URL stays in this view when it contains Constants.WEB_DOMAIN anywhere,
                    // which is a substring match, and every URL stays when the host is
                    // InappWebActivity. Any other URL goes to MainContainerActivity.go2InappWeb.
                    // In any other host it is dropped, since true is returned either way.
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    (context as? MainContainerActivity)?.go2InappWeb(url);
                }
                return true;
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                InstrumentationCallbacks.onPageFinishedCalled(this, view, url);
                
                // The callback is skipped when view is null. Otherwise it is told whether this
                // view has an earlier history entry to go back to.
                if (callback != null && view != null) {
                    callback?.finished(view.canGoBack());
                }
                
                
                try {
                    if (context::class.java == MainContainerActivity::class.java) {
                        (context as MainContainerActivity).progressOff();
                    }

                } catch (e : Exception) {

                }

                try {
                    if (context::class.java == StoreActivity::class.java) {
                        (context as StoreActivity).progressOff();
                    }

                } catch (e : Exception) {

                }

                super.onPageFinished(view, url);
            }

            // On each page start, logs every entry of the back-forward history at error level, one
            // line per entry.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val history = copyBackForwardList()
                for (i in 0..<history.size) {
                    Log.e("WEBDEBUG", "history = ${history.getItemAtIndex(i)?.url}")
                }
                
                // Turns the progress dialog on for the new page. It stays on until onPageFinished
                // or one of the error callbacks turns it off.
                try {
                    if (context::class.java == MainContainerActivity::class.java) {
                        (context as MainContainerActivity).progressOn(true);
                    }

                } catch (e : Exception) {

                }

                try {
                    if (context::class.java == StoreActivity::class.java) {
                        (context as StoreActivity).progressOn(true);
                    }

                } catch (e : Exception) {

                }

                // Injected again on every start, because each new document begins without
                // window.callAppFn. The receiver object itself stays registered across loads.
                addWeb2AppBridge(context);
                super.onPageStarted(view, url, favicon);

            }

            // With this request-based signature, Android calls onReceivedError for failed
            // subresources as well as for the page itself. So a single failed image also hides the
            // progress dialog and reports onError.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                
                
                try {
                    if (context::class.java == MainContainerActivity::class.java) {
                        (context as MainContainerActivity).progressOff();
                    }

                } catch (e : Exception) {

                }

                try {
                    if (context::class.java == StoreActivity::class.java) {
                        (context as StoreActivity).progressOff();
                    }

                } catch (e : Exception) {

                }

                if (callback != null && view != null) {
                    callback?.onError();
                }


                super.onReceivedError(view, request, error);
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                
                
                try {
                    if (context::class.java == MainContainerActivity::class.java) {
                        (context as MainContainerActivity).progressOff();
                    }

                } catch (e : Exception) {

                }

                try {
                    if (context::class.java == StoreActivity::class.java) {
                        (context as StoreActivity).progressOff();
                    }

                } catch (e : Exception) {

                }
                
                handler?.let {
                    // A page with an invalid certificate is never loaded, in any screen; the alert
                    // tells the user why it stopped.
                    handler.cancel()
                    // Only these two exact host classes show the certificate alert. In
                    // InappWebActivity or any other host, the page just stops with no message.
                    if (context::class.java == StoreActivity::class.java) {
                        val msg = context.getString(R.string.notification_error_ssl_cert_invalid)
                        (context as StoreActivity).customAlertOn(msg, false, null, null)
                    } else if (context::class.java == MainContainerActivity::class.java) {
                        val msg = context.getString(R.string.notification_error_ssl_cert_invalid)
                        (context as MainContainerActivity).customAlertOn(msg, false, null, null)
                    }
                }

                
            }

        });
    }

    /**
     * String.format gets no arguments here, so the text passes through unchanged. The injected
     * arrow function forwards its argument as it is. Page script must pass the JSON string that
     * callAppFn parses, holding fnName and, for most names, params.
     */
    private fun addWeb2AppBridge(context : Context) {
        val fnSet = String.format("javascript:window.callAppFn = (data) => { window.JavaScriptReceiver.callAppFn(data); };");

        InstrumentationCallbacks.loadUrlCalled(this);
        this.loadUrl(fnSet);
    }

    /**
     * The back key walks this view's history first. Only when there is no earlier entry does the
     * key fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class JavaScriptReceiver(context : Context
                             , web: WebView) {


        /**
         * The host activity used for casts, broadcasts and preferences. mWeb is the view that
         * replies are loaded into. Both are set only here, and this class never assigns them
         * again.
         */
        private var mContext : Context? = context;
        private var mWeb : WebView? = web;
        /**
         * Debounce state for checkNetwork. While isNoneNetworkProcess is true, further checks
         * return at once. The timer clears the flag 3 s after the network screen is opened.
         */
        private var networkTimer : Timer? = null;
        private var isNoneNetworkProcess : Boolean = false;


        /**
         * For each link kind, selects the query key read as the id, the base URL constant and the
         * broadcast type used in activityLinkHandle.
         */
        private enum class ACTIVITY_URL_TYPE {
            PLP,
            PDP,
            SEARCH;

        }

        /**
         * Gson reads the message into untyped maps and lists, in which every JSON number comes
         * back as a Double and every array as an ArrayList. The casts to Map<String, String> are
         * unchecked, so a value of the wrong type fails only where it is used. An fnName that
         * matches no branch does nothing.
         */
        @JavascriptInterface
        fun callAppFn(jsonString: String) : Unit {
            var gson = Gson();
            var receivedData = gson.fromJson(jsonString, Map::class.java) as Map<String, Any?>;
            var fnName = receivedData["fnName"];
            Log.e("JSBRIDGE", "fnName = $fnName");
            when (fnName) {
                "fetchLoginData" -> fetchLoginData();
                "backMain" -> backMain();
                "backHome" -> {
                    // params is read outside the try below, so a backHome message without params
                    // throws out of callAppFn.
                    var params = receivedData["params"] as Map<String, String>;
                    try {
                        val context = this.mContext;
                        if (context != null) {
                            Handler(context.mainLooper).post {
                                // needRefresh: an absent key gives true, the string "true" gives
                                // true and any other string, such as "false", gives false. The
                                // result is passed on as updateAddress in the refresh broadcast.
                                var needRefresh = params["needRefresh"]?.equals("true") ?: true;
                                refreshIndex(mContext, needRefresh);
                                // Order inside the post: send the refresh broadcast, finish a
                                // store host, then go back in this view if it has history. With no
                                // history, an in-app web host finishes, while the main host leaves
                                // cart mode and pops its page.
                                if (context::class.java == StoreActivity::class.java) {
                                    (context as StoreActivity).finish();
                                }

                                if (mWeb!!.canGoBack()) {
                                    mWeb!!.goBack();
                                } else {
                                    if (context::class.java == InappWebActivity::class.java) {
                                        (context as InappWebActivity).finish();
                                    } else if (context::class.java == MainContainerActivity::class.java) {
                                        (mContext as MainContainerActivity).cartTabOn = false;
                                        (mContext as MainContainerActivity).popBack()
                                    }
                                }
                            }
                        }
                    } catch (e : Exception) {
                        Log.e("WEBDEBUG", e.message ?: "");
                    }
                }

                "showDispatchSetting" -> {
                    var params = receivedData["params"] as Map<String, String>;
                    if (mContext != null) {
                        var intent = Intent(mContext, StoreActivity::class.java);
                        // tbGoogleSwitch is required, since without it !! throws out of callAppFn.
                        // Its value reaches StoreActivity unchanged as a string extra.
                        var strTbGoogle = params["tbGoogleSwitch"]!!;
                        var bundle = Bundle();
                        bundle.putString("tbGoogleSwitch", strTbGoogle);

                        intent.putExtras(bundle);

                        mContext!!.startActivity(intent);

                    }
                }

                "dismissDispatchSetting" -> {
                    var params = receivedData["params"] as Map<String, String>;
                    if (mContext != null) {
                        val context = mContext!!;
                        // On the main thread: refresh the index, close a store host, ask for a
                        // cart update, then send the global broadcast with method checkDeeplink.
                        // Setting the intent package keeps each broadcast inside this app.
                        Handler(mContext!!.mainLooper).post {
                            var needRefresh = params["needRefresh"]?.equals("true") ?: true;
                            refreshIndex(context, needRefresh);

                            if (context::class.java == StoreActivity::class.java) {
                                (context as StoreActivity).finish();
                            }

                            sendCartUpdate(mContext);
                            var intent = Intent();
                            intent.action = "com.qcommerce.global.broadcast";

                            var bundle = Bundle();
                            bundle.putString("method", "checkDeeplink");

                            intent.putExtras(bundle);
                            intent.`package` = mContext!!.packageName;

                            context.sendBroadcast(intent);
                        }
                    }
                }

                "showLoading" -> {
                    // Only MainContainerActivity and StoreActivity have a dialog to show here. Any
                    // other host ignores the request, and dismissLoading below follows the same
                    // rule.
                    if (mContext != null) {
                        if (mContext!!::class.java == MainContainerActivity::class.java) {
                            (mContext as MainContainerActivity).progressOn(true);
                        } else if (mContext!!::class.java == StoreActivity::class.java) {
                            (mContext as StoreActivity).progressOn(true);
                        }
                    }
                }

                "dismissLoading" -> {
                    if (mContext != null) {
                        if (mContext!!::class.java == MainContainerActivity::class.java) {
                            (mContext as MainContainerActivity).progressOff();
                        } else if (mContext!!::class.java == StoreActivity::class.java) {
                            (mContext as StoreActivity).progressOff();
                        }
                    }
                }

                "fetchGPS" -> fetchGPS();
                "fetchDispatchData" -> fetchDispatchData();

                "storeClose" -> {
                    var context = mContext;
                    if (context != null) {
                        var intent = Intent();
                        // Sends method goDispatch on the index broadcast action and then finishes
                        // a store host. Other hosts stay open.
                        intent.action = "com.qcommerce.index.broadcast";

                        var bundle = Bundle();
                        bundle.putString("method", "goDispatch");

                        intent.putExtras(bundle);
                        intent.`package` = mContext!!.packageName;

                        context.sendBroadcast(intent);

                        if (context::class.java == StoreActivity::class.java) {
                            (context as StoreActivity).finish();
                        }
                    }
                }

                "saveDispatchData" -> {
                    var params = receivedData["params"] as Map<String, String>;
                    // params.data holds a JSON string, which is parsed a second time into a
                    // mutable map so receiver fields can be added before saving. Numbers in it
                    // come back as Double, so a 3 in the page's data is saved as 3.0.
                    var data = gson.fromJson(params["data"], MutableMap::class.java) as MutableMap<String, Any?>;

                    if (mContext == null) return;
                    if (data.containsKey("addressId")) {
                        var addressId = data["addressId"] as String;
                        // An empty addressId takes the receiver name and phone from the stored
                        // member data. A missing key, a non-empty id or no stored member data
                        // leaves the data as the page sent it.
                        if (addressId == "") {
                            var memberData = UserInfoManager.getInstance().getMemberData(mContext!!, false);
                            if (memberData != null) {
                                val member = gson.fromJson(memberData, MemberData::class.java);
                                data["receiverName"] = member.name;
                                data["receiverPhone"] = member.mobile;
                            }
                        }
                    }

                    // Saving happens on the main thread, after callAppFn has already returned to
                    // the page.
                    Handler(mContext!!.mainLooper).post {
                        var dispatchJS = Gson().toJson(data);
                        UserInfoManager.getInstance().saveDispatchData(mContext!!, dispatchJS);
                    }
                }

                "fetchMemberData" -> fetchMemberData();

                "updateLoginData" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    var data = params["data"] as Map<String, Any>;
                    val context = mContext;
                    if (context == null) return;
                    Handler(context.mainLooper).post {
                        // params.data.cookie must be a string. It is stored only when the current
                        // page passes isShopPage, which is checked inside the post on the main
                        // thread.
                        if (!isShopPage()) return@post;
                        var cookie = data["cookie"] as String;
                        UserInfoManager.getInstance().saveCookie(context, cookie);
                    }
                }

                "openNativeBrowser" -> {
                    var params = receivedData["params"] as Map<String, String>;
                    if (mContext == null) return;
                    // The url is opened with ACTION_VIEW on the main thread, so it leaves the app
                    // for whichever app handles it.
                    Handler(mContext!!.mainLooper).post {
                        var urlString = params["url"] as String;
                        openNativeBrowser(mContext!!, urlString);
                    }
                }

                "doLogout" -> {
                    if (mContext != null) {
                        var context = mContext;
                        // Only a broadcast with method relogin is sent here. What happens on
                        // logout is up to the receiver of com.qcommerce.global.broadcast.
                        var intent = Intent();
                        intent.action = "com.qcommerce.global.broadcast";

                        val bundle = Bundle();
                        bundle.putString("method", "relogin");

                        intent.putExtras(bundle);
                        intent.`package` = mContext!!.packageName;

                        context!!.sendBroadcast(intent);
                    }
                }

                "fetchProductFeedData" -> fetchProductFeedData();

                "shareApp" -> {
                    var params = receivedData["params"] as Map<String, String>;
                    if (mContext == null) return;
                    // text and url are both required strings. shareApp joins them with one space,
                    // so text Hello and url x give "Hello x".
                    var text = params["text"] as String;
                    var url = params["url"] as String;
                    shareApp(mContext!!, text, url);
                }

                "appAppsFlyerLogEvent" -> {
                    // Flattens parameters into a Bundle. A Double becomes an Int by truncation, so
                    // 12.9 is stored as 12. An array becomes a list of Bundles with one per
                    // element: a string element s becomes {value: s}, and an object element keeps
                    // its keys under the same number rule. Any other value is stored through
                    // toString, so true becomes "true".
                    val bundle = Bundle()

                    var params = receivedData["params"] as Map<String, Any>;
                    var titleName = params["title_name"];

                    var setParametersList = ArrayList<Bundle>()

                    var parameters = params["parameters"] as Map<String, Any>;
                    // Example: {"qty": 2, "items": [{"id": "a", "n": 3}]} gives putInt("qty", 2)
                    // and putParcelableArrayList("items", [Bundle{id="a", n=3}]), because Gson
                    // first reads 2 and 3 as 2.0 and 3.0.
                    for (i in parameters) {

                        // Types are told apart by the runtime class's simple name. A nested object
                        // is not an ArrayList, so at top level it falls through to toString and is
                        // stored as map text such as {a=1.0}.
                        if (i.value::class.java.simpleName == "ArrayList") {
                            var arrayList = i.value as ArrayList<Any>;
                            for (j in arrayList.indices) {
                                if (arrayList[j]::class.java.simpleName == "String") {
                                    var _string = arrayList[j] as String;
                                    val setBundle = Bundle();
                                    setBundle.putString("value", _string);

                                    setParametersList.add(setBundle);
                                } else {
                                    var _map = arrayList[j] as Map<String, Any?> ;
                                    val setBundle = Bundle();
                                    for (j_i in _map) {
                                        // A null value inside an array element makes !! throw,
                                        // which ends the whole call before anything is sent.
                                        if (j_i.value!!::class.java.simpleName == "Double") {
                                            var d = j_i.value.toString().toDouble().toInt();
                                            setBundle.putInt(j_i.key, d);
                                        } else {
                                            setBundle.putString(j_i.key, j_i.value.toString());
                                        }
                                    }

                                    setParametersList.add(setBundle);
                                }
                            }

                            // A new list is started after each array, so two array parameters
                            // never share one list.
                            bundle.putParcelableArrayList(i.key, setParametersList);
                            setParametersList = ArrayList<Bundle>()
                        } else {
                            if (i.value::class.java.simpleName == "Double") {
                                try {
                                    var d = i.value.toString().toDouble().toInt();
                                    bundle.putInt(i.key, d);
                                } catch (e: NumberFormatException) {
                                    Log.e("nfe", e.toString());
                                }

                            } else {
                                bundle.putString(i.key, i.value.toString());
                            }
                        }
                    }

                    // title_name must be a string, and a missing title_name means nothing is sent.
                    if (mContext == null) return;
                    if (titleName != null) {
                        Constants.appsFlyerAnalytics(mContext!!, titleName as String, bundle);
                    }
                }

                "appGaLogEvent" -> {
                    // Uses the same flattening as the branch above, except that every array
                    // element is cast to a map, so an array of strings throws here. The event goes
                    // out together with the value of getHashAccount.
                    val bundle = Bundle()

                    var params = receivedData["params"] as Map<String, Any>;
                    var titleName = params["title_name"];
                    var parameters = params["parameters"] as Map<String, Any>;

                    var setParametersList = ArrayList<Bundle>()

                    for (i in parameters) {

                        if (i.value::class.java.simpleName == "ArrayList") {
                            var arrayList = i.value as ArrayList<Any>;
                            for (j in arrayList.indices) {
                                var _map = arrayList[j] as Map<String, Any?>;
                                val setBundle = Bundle();
                                for (j_i in _map) {
                                    if (j_i.value!!::class.java.simpleName == "Double") {
                                        var d = j_i.value.toString().toDouble().toInt();
                                        setBundle.putInt(j_i.key, d);
                                    } else {
                                        setBundle.putString(j_i.key, j_i.value.toString());
                                    }
                                }

                                setParametersList.add(setBundle);
                            }

                            bundle.putParcelableArrayList(i.key, setParametersList);
                            setParametersList = ArrayList<Bundle>()
                        } else {
                            if (i.value::class.java.simpleName == "Double") {
                                try {
                                    var d = i.value.toString().toDouble().toInt();
                                    bundle.putInt(i.key, d);
                                } catch (e: NumberFormatException) {
                                    Log.e("nfe", e.toString());
                                }

                            } else {
                                bundle.putString(i.key, i.value.toString());
                            }
                        }
                    }

                    if (mContext == null) return;
                    if (titleName != null) {
                        Constants.FirebaseAnalytics(titleName as String, bundle, UserInfoManager.getInstance().getHashAccount(mContext!!));
                    }
                }

                "appMetaLogEvent" -> {
                    // Uses the same flattening again. Only this branch catches a
                    // NumberFormatException inside an array element, logging it and leaving that
                    // key out of the element's Bundle.
                    val bundle = Bundle()

                    var params = receivedData["params"] as Map<String, Any>;
                    var titleName = params["title_name"];
                    var parameters = params["parameters"] as Map<String, Any>;

                    var setParametersList = ArrayList<Bundle>()

                    for (i in parameters) {
                        if (i.value::class.java.simpleName == "ArrayList") {
                            var arrayList = i.value as ArrayList<Any>;
                            for (j in arrayList.indices) {
                                var _map = arrayList[j] as Map<String, Any?>;
                                val setBundle = Bundle();
                                for (j_i in _map) {
                                    if (j_i.value!!::class.java.simpleName == "Double") {
                                        try {
                                            var d = j_i.value.toString().toDouble().toInt();
                                            setBundle.putInt(j_i.key, d);
                                        } catch (e: NumberFormatException) {
                                            Log.e("error", e.toString());
                                        }
                                    } else {
                                        setBundle.putString(j_i.key, j_i.value.toString());
                                    }
                                }

                                setParametersList.add(setBundle);
                            }

                            bundle.putParcelableArrayList(i.key, setParametersList);
                            setParametersList = ArrayList<Bundle>()
                        } else {
                            if (i.value::class.java.simpleName == "Double") {
                                try {
                                    var d = i.value.toString().toDouble().toInt();
                                    bundle.putInt(i.key, d);
                                } catch (e: NumberFormatException) {
                                    Log.e("nfe", e.toString());
                                }

                            } else {
                                bundle.putString(i.key, i.value.toString());
                            }
                        }
                    }

                    if (mContext == null) return;
                    if (titleName != null) {
                        Constants.metaAnalytics(mContext!!, titleName as String, bundle);
                    }
                }

                "appNetCheck" -> {
                    if (mContext == null) return;
                    // Opens the network screen, then pops the main host's page on the main thread.
                    // No connectivity test is made first, unlike in checkNetworkStatus.
                    var intent = Intent(mContext, networkactivity::class.java);
                    mContext!!.startActivity(intent);
                    Handler(mContext!!.mainLooper).post { (mContext as? MainContainerActivity)?.popBack() };
                }

                "getIsAppInstalled" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    // appName is whatever params.appName prints as, so an absent key becomes
                    // "null".
                    var appName = params["appName"].toString();
                    getIsAppInstalled(appName);
                }

                "getIsGpsOpened" -> {
                    // Runs on the main thread through mWeb.post. The host must be an
                    // AppCompatActivity for the cast to succeed.
                    mWeb!!.post {
                        if (mContext == null) return@post;

                        var context = mContext as AppCompatActivity;
                        var isGpsOpened = false;
                        // Without location permission the reply is false and the GPS state is not
                        // read. The reply is gpsOpened, with params.data set to true or false.
                        if (GHWLocationHandle.getInstance(context)!!.checkPermission()) {
                            isGpsOpened = GHWLocationHandle.getInstance(context)!!.checkGPSIsOpen();
                        }

                        var params = mapOf("data" to isGpsOpened);
                        var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "gpsOpened", "params" to params)));
                        InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                        mWeb!!.loadUrl(fnSet);
                    }
                }

                "openGps" -> {
                    if (mContext != null) {
                        // Opens this app's details page in the system settings, where its
                        // permissions can be changed. The intent runs in a new task.
                        var intent = Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                        intent.data = Uri.fromParts("package", mContext!!.packageName, null);
                        mContext!!.startActivity(intent)
                    }
                }

                "checkNetworkStatus" -> {
                    checkNetwork();
                }

                "go2Home" -> {
                    if (mContext != null) {
                        // Broadcasts activityPageAction with type go2Home, then finishes the host,
                        // which the cast requires to be an Activity. go2Ticket and go2MgmInapp
                        // below follow the same pattern with their own type.
                        var intent = Intent();
                        intent.action = "com.qcommerce.global.broadcast";

                        var bundle = Bundle();
                        bundle.putString("method", "activityPageAction");
                        bundle.putString("type", "go2Home");

                        intent.putExtras(bundle);
                        intent.`package` = mContext!!.packageName;

                        mContext!!.sendBroadcast(intent);
                        (mContext as Activity).finish();
                    }
                }

                "go2PLP" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    // params.url is parsed by activityLinkHandle. The three go2 link branches
                    // differ only in the link kind they pass.
                    var url = params["url"].toString();
                    activityLinkHandle(url, ACTIVITY_URL_TYPE.PLP);
                }

                "go2PDP" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    var url = params["url"].toString();
                    activityLinkHandle(url, ACTIVITY_URL_TYPE.PDP);
                }

                "go2Search" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    var url = params["url"].toString();
                    activityLinkHandle(url, ACTIVITY_URL_TYPE.SEARCH);
                }

                "go2Ticket" -> {
                    if (mContext != null) {
                        var intent = Intent();
                        intent.action = "com.qcommerce.global.broadcast";

                        var bundle = Bundle();
                        bundle.putString("method", "activityPageAction");
                        bundle.putString("type", "go2Ticket");

                        intent.putExtras(bundle);
                        intent.`package` = mContext!!.packageName;

                        mContext!!.sendBroadcast(intent);
                        (mContext as Activity).finish();
                    }
                }

                "getRateData" -> {
                    val web = mWeb!!;
                    web.post {
                        if (mContext == null) return@post;

                        var rateDataStr = UserInfoManager.getInstance().getRateData(mContext!!);
                        // The stored rate data is parsed back into a map so the page receives an
                        // object. When nothing is stored, Gson returns null and the reply carries
                        // an empty string instead.
                        var rateDataMap: Any? = gson.fromJson(rateDataStr, Map::class.java);
                        if (rateDataMap == null) {
                            rateDataMap = "";
                        }
                        var params = mapOf("data" to rateDataMap);
                        var fnSet = String.format("javascript:callWebFn('%s')",
                            Gson().toJson(mapOf("fnName" to "sendRateData", "params" to params))
                        );

                        InstrumentationCallbacks.loadUrlCalled(web);
                        web.loadUrl(fnSet);
                    }
                }

                "saveRateData" -> {
                    if (mContext == null) return;

                    var params = receivedData["params"] as Map<String, Any>;
                    var key = params["key"].toString();
                    // value is parsed with toBoolean, so only "true", in any letter case, gives
                    // true. A JSON true prints as "true" and counts as well, while anything else
                    // gives false.
                    var value = params["value"].toString().toBoolean();
                    UserInfoManager.getInstance().saveRateData(mContext!!, key, value);
                }

                "getSuccessedOrderCount" -> {
                    val web = mWeb!!;
                    web.post {
                        if (mContext == null) return@post;

                        var orderCountInt = UserInfoManager.getInstance().getSuccessedOrderCount(mContext!!);
                        // A missing count is reported as 0.
                        var params = mapOf("count" to (orderCountInt ?: 0));
                        var fnSet = String.format("javascript:callWebFn('%s')",
                            Gson().toJson(mapOf("fnName" to "sendSuccessedOrderCount", "params" to params))
                        );

                        InstrumentationCallbacks.loadUrlCalled(web);
                        web.loadUrl(fnSet);
                    }
                }

                "saveSuccessedOrderCount" -> {
                    if (mContext == null) return;

                    var params = receivedData["params"] as Map<String, Any>;
                    var countInt = params["count"].toString().toDouble().toInt();
                    UserInfoManager.getInstance().saveSuccessedOrderCount(mContext!!, countInt);
                }

                "defaultRateData" -> {
                    if (mContext == null) return;

                    UserInfoManager.getInstance().defaultRateData(mContext!!);
                }

                "openRateView" -> {
                    if (mContext == null) return;

                    Handler(mContext!!.mainLooper).post {
                        UserInfoManager.getInstance().reviewManager(mContext!!);
                    }
                }

                "getIsNewUser" -> {
                    val web = mWeb!!;
                    web.post {
                        if (mContext == null) return@post;

                        var isNewUserBoolean = UserInfoManager.getInstance().isNewUser(mContext!!);
                        // isNewUser is sent as the string "true" or "false", not as a JSON
                        // boolean.
                        var params = mapOf("data" to isNewUserBoolean.toString());
                        var fnSet = String.format("javascript:callWebFn('%s')",
                            Gson().toJson(mapOf("fnName" to "sendIsNewUser", "params" to params))
                        );

                        InstrumentationCallbacks.loadUrlCalled(web);
                        web.loadUrl(fnSet);
                    }
                }

                "showTicketDescriptionAlertView" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    // Both alert branches cast the host to MainContainerActivity, so they only
                    // work when hosted there. des and msg are shown exactly as they print, with
                    // "null" when the key is absent.
                    var des = params["des"].toString();
                    (mContext as MainContainerActivity).customTicketDetailAlertOn(des, true, null, null);
                }

                "showAlertView" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    var msg = params["msg"].toString();
                    (mContext as MainContainerActivity).customAlertOn(msg, false, null, null);
                }

                "appInsiderLogEvent" -> {
                    var params = receivedData["params"] as Map<String, Any>;
                    var titleName = params["title_name"];
                    // parameters is passed to the analytics call as the raw parsed map, with
                    // numbers still as Double, unlike the branches above that build a Bundle.
                    var parameters = params["parameters"] as Map<String, Any>;

                    if (mContext == null) return;
                    if (titleName != null) {
                        Constants.insiderAnalytics(mContext!!, titleName as String, parameters);
                    }
                }

                "getInviteCode" -> setInviteCode();

                "clearInviteCode" -> {
                    Constants.clearInviteCode(mContext);
                }

                "go2Mgm" -> {
                    // backMain posts its pop first, and this post follows it on the same looper.
                    // So the main screen has already left its web page when go2MGM runs. Only a
                    // MainContainerActivity host can take this second step.
                    backMain();
                    Handler(mContext!!.mainLooper).post { (mContext as MainContainerActivity).go2MGM() };
                }

                "go2MgmInapp" -> {
                    if (mContext != null) {
                        var intent = Intent();
                        intent.action = "com.qcommerce.global.broadcast";

                        var bundle = Bundle();
                        bundle.putString("method", "activityPageAction");
                        bundle.putString("type", "go2MgmInapp");

                        intent.putExtras(bundle);
                        intent.`package` = mContext!!.packageName;

                        mContext!!.sendBroadcast(intent);
                        (mContext as Activity).finish();
                    }
                }

                "fetchMgmDesc" -> fetchMGMDesc();

                "requestKeyboard" -> {
                    mWeb!!.post {
                        if (mContext == null) return@post;

                        // Focus goes to the WebView first, because showSoftInput opens the
                        // keyboard only for a view that has focus.
                        mWeb!!.requestFocus()

                        var imm = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                        imm.showSoftInput(mWeb, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            }
        }

        /**
         * Builds a native page URL from a web link and broadcasts it. The query is split on & and
         * then on the first =, and "" is appended so that a bare key such as flag reads as
         * flag="". Values are kept without decoding, and a link without a query does nothing.
         */
        private fun activityLinkHandle(urlString: String, urlType: ACTIVITY_URL_TYPE) {
            val url = URL(urlString)
            val query = url.query
            val queryParams = query?.split("&")?.associate {
                val (key, value) = it.split("=", limit = 2) + ""
                key to value
            }

            val urlKey = when (urlType) {
                ACTIVITY_URL_TYPE.PLP -> {
                    "cid"
                }
                ACTIVITY_URL_TYPE.PDP -> {
                    "pid"
                }
                ACTIVITY_URL_TYPE.SEARCH -> {
                    "q"
                }
            }

            if (urlKey == null) return

            // Example for PLP with the query cid=12&sort=price: the id is 12, the rest is
            // sort=price and the result is CATEGORY_PRODUCT_URL/12?sort=price.
            val urlValue = queryParams?.get(urlKey)

            // The remaining parameters keep their order from the link. When only the id is
            // present, the result ends in a bare ?.
            val leftQueries = queryParams?.toMutableMap()
            leftQueries?.remove(urlKey)

            var str: String? = leftQueries?.map { "${it.key}=${it.value}" }?.joinToString("&")

            var replaceUrl = when (urlType) {
                ACTIVITY_URL_TYPE.PLP -> {
                    Constants.CATEGORY_PRODUCT_URL
                }
                ACTIVITY_URL_TYPE.PDP -> {
                    Constants.PRODUCT_URL
                }
                ACTIVITY_URL_TYPE.SEARCH -> {
                    Constants.SRARCH_RESULT_URL
                }
            }

            if (replaceUrl == null) return

            if (str != null) {
                str = "$replaceUrl/$urlValue?$str"

                if (mContext != null) {
                    var intent = Intent();
                    intent.action = "com.qcommerce.global.broadcast";

                    var bundle = Bundle();
                    bundle.putString("method", "activityPageAction");

                    var type = when (urlType) {
                        ACTIVITY_URL_TYPE.PLP -> {
                            "go2PLP"
                        }
                        ACTIVITY_URL_TYPE.PDP -> {
                            "go2PDP"
                        }
                        ACTIVITY_URL_TYPE.SEARCH -> {
                            "go2Search"
                        }
                    }

                    if (type == null) return

                    // The broadcast carries method activityPageAction, the link kind as type and
                    // the built URL. The host then finishes, so it must be an Activity.
                    bundle.putString("type", type);
                    bundle.putString("url", str);

                    intent.putExtras(bundle);
                    intent.`package` = mContext!!.packageName;

                    mContext!!.sendBroadcast(intent);
                    (mContext as Activity).finish();
                }
            }
        }

        /**
         * activeNetworkInfo is null when there is no default network. No network, or one that is
         * not connected, opens the network screen and pops the main host's page. When a network is
         * connected, nothing happens.
         */
        private fun checkNetwork() {
            if (isNoneNetworkProcess) return;

            if (mContext == null) return;
            var manager = mContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            var info = manager.activeNetworkInfo;
            if (info == null || !info.isConnected) {
                var intent = Intent(mContext, networkactivity::class.java);
                mContext!!.startActivity(intent);
                Handler(mContext!!.mainLooper).post { (mContext as? MainContainerActivity)?.popBack() };
                isNoneNetworkProcess = true;
                networkTimer = Timer();
                // One check per 3 s; the timer's thread ends with its one run.
                networkTimer?.schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the timer's thread after 3000 ms. It clears the flag so the next
                        // check can run.
                        isNoneNetworkProcess = false;
                        networkTimer?.cancel();
                    }
                }, 3000);
            }
        }

        private fun getIsAppInstalled(appName: String) {
            mWeb!!.post {
                if (mContext == null) return@post;

                var pm = mContext!!.packageManager;
                var packages = pm.getInstalledPackages(0);
                var isInstalled = false;
                // A substring match over installed package names, so an appName of pay matches any
                // package whose name contains pay. On newer Android releases the list holds only
                // the packages visible to this app.
                packages.forEachIndexed { _, packageInfo ->
                    if (packageInfo.packageName.contains(appName)) {
                        isInstalled = true;
                    }
                }

                var params = mapOf("isInstalled" to isInstalled);
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "isInstalled", "params" to params)));
                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        /**
         * A chooser with a null title is always shown, even when the user has set a default app
         * for sharing.
         */
        private fun shareApp(context: Context, text: String, url: String) {
            var intent = Intent();
            intent.action = Intent.ACTION_SEND;
            intent.putExtra(Intent.EXTRA_TEXT, "$text $url");
            intent.setType("text/plain");

            context.startActivity(Intent.createChooser(intent, null));
        }

        /**
         * The broadcast is kept to this package by setting the intent package. updateAddress
         * defaults to true, and backHome and dismissDispatchSetting pass their needRefresh result
         * into it.
         */
        private fun refreshIndex(context: Context?, updateAddress: Boolean = true) {
            if (context == null) return

            var intent = Intent();
            intent.action = "com.qcommerce.index.broadcast";

            var bundle = Bundle();
            bundle.putString("method", "refresh");
            bundle.putBoolean("updateAddress", updateAddress);

            intent.putExtras(bundle);
            intent.`package` = context.packageName;

            context.sendBroadcast(intent);
        }

        /**
         * Follows the same package-limited broadcast pattern, with the updateCart action and
         * method.
         */
        private fun sendCartUpdate(context: Context?) {
            if (context == null) return

            var intent = Intent();
            intent.action = "com.qcommerce.updateCart.broadcast";

            var bundle = Bundle();
            bundle.putString("method", "updateCart");

            intent.putExtras(bundle);
            intent.`package` = context.packageName;

            context.sendBroadcast(intent);
        }

        private fun openNativeBrowser(context: Context?, urlString: String) {
            if (context == null) return;
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            context.startActivity(intent);
        }

        /**
         * Sends the stored session values to the page as sendLoginData, with each missing value
         * becoming "". The cookie is Base64-encoded with NO_WRAP so it contains no line breaks.
         * Nothing is sent unless the current page passes isShopPage, which is checked on the main
         * thread inside the post.
         */
        private fun fetchLoginData() {
            mWeb!!.post {
                var context = mContext;
                if (context == null || !isShopPage()) return@post;

                var token = UserInfoManager.getInstance().getToken(context);
                var accessToken = UserInfoManager.getInstance().getAccessToken(context);
                var cookie = UserInfoManager.getInstance().getCookie(context);
                var preferenceStoreID = UserInfoManager.getInstance().getStoreId(context);
                var sKey = UserInfoManager.getInstance().getSkey(context);
                var customerId = UserInfoManager.getInstance().getCustomerId(context);
                var hashAccount = UserInfoManager.getInstance().getHashAccount(context);
                var cookieBase64Encoded = if (cookie != null) {
                    Base64.encodeToString(cookie.toByteArray(Charsets.UTF_8), Base64.NO_WRAP);
                } else {
                    null;
                }
                var params = mapOf("storeId" to (preferenceStoreID ?: ""), "token" to (token ?: ""), "access_token" to (accessToken ?: ""), "cookie" to (cookieBase64Encoded ?: ""), "skey" to (sKey ?: ""), "customerNo" to (customerId ?: ""), "hash_account" to hashAccount);
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "sendLoginData", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        // The session and the cookie go to, and come from, the shop's own pages only. Read on the
        // main thread, as WebView.getUrl must be.
        private fun isShopPage(): Boolean {
            val url = mWeb?.url ?: return false;
            return WebViewFragment.CarrefourDomains.any { url.startsWith(it) };
        }

        private fun fetchMemberData() {
            mWeb!!.post {
                var context = mContext;
                if (context == null) return@post;

                var memberData = UserInfoManager.getInstance().getMemberData(context)

                // Member data is sent as the stored string, without parsing, or as "" when none is
                // stored.
                var params = mapOf("data" to (memberData ?: ""))
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "sendMemberData", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        private fun fetchGPS() {
            mWeb!!.post {
                var context = mContext;
                if (context == null) return@post;

                var location = UserInfoManager.getInstance().getCurrentLocation(context)
                var longitudeString: String
                var latitudeString: String

                // Longitude and latitude go to the page as strings. Both are "" when no location
                // is stored, so the page never gets one without the other.
                if (location == null) {
                    longitudeString = ""
                    latitudeString = ""
                } else {
                    var longitudeValue = BigDecimal(location.longitude.toString())
                    var latitudeValue = BigDecimal(location.latitude.toString())
                    longitudeString = longitudeValue.toString()
                    latitudeString = latitudeValue.toString() }

                var params = mapOf("longitude" to longitudeString, "latitude" to latitudeString)
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "sendGPS", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        private fun fetchDispatchData() {
            mWeb!!.post {
                var context = mContext;
                if (context == null) return@post;

                var data = UserInfoManager.getInstance().getDispatchData(context);
                // The stored dispatch data goes out in the form saveDispatchData wrote it, with
                // makeOrderVersion always set to "2".
                var params = mapOf("data" to (data ?: ""), "makeOrderVersion" to "2");
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "sendDispatchData", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        private fun fetchProductFeedData() {
            mWeb!!.post {
                var context = mContext;
                if (context == null) return@post;

                var productFeedData = UserInfoManager.getInstance().getAffiliateByDic(context);
                // The value from getAffiliateByDic is sent as data, or an empty JSON object when
                // it is null.
                var params = mapOf("data" to (productFeedData ?: emptyMap<String, Any>()));

                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "sendProductFeedData", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        private fun setInviteCode() {
            mWeb!!.post {
                var context = mContext;
                if (context == null) return@post;

                var inviteCode = Constants.getInviteCode(context);
                // Replies with setInviteCode and the stored code, or "" when there is none.
                var params = mapOf("invite_code" to (inviteCode ?: ""))
                var fnSet = String.format("javascript:callWebFn('%s')", Gson().toJson(mapOf("fnName" to "setInviteCode", "params" to params)));

                InstrumentationCallbacks.loadUrlCalled(mWeb!!);
                mWeb!!.loadUrl(fnSet);
            }
        }

        /**
         * Leaves the current web screen on the main thread, depending on the host class. The main
         * screen leaves cart mode and pops its page, while a store or in-app web screen finishes.
         * The try covers only the posting, so errors inside the posted block are not caught here.
         */
        private fun backMain() {
            try {
                if (mContext == null) return

                Handler(mContext!!.mainLooper).post {
                    if (mContext!!::class.java == MainContainerActivity::class.java) {
                        (mContext as MainContainerActivity).cartTabOn = false
                        (mContext as MainContainerActivity).popBack()
                    } else if (mContext!!::class.java == StoreActivity::class.java) {
                        (mContext as StoreActivity).finish()
                    } else if (mContext!!::class.java == InappWebActivity::class.java) {
                        (mContext as InappWebActivity).finish()
                    }
                }
            } catch (e : Exception) {
                Log.e("WEBDEBUG", e.message ?: "");
            }
        }

        private fun fetchMGMDesc() {
            if (mWeb != null) {
                mWeb!!.post {
                    if (mContext != null) {
                        // Reads the guide text from the JSPAPP_PREF preferences, Base64-encodes it
                        // with NO_WRAP and sends it as sendMgmDesc. An empty or missing text sends
                        // "". The call text is built by concatenation, but it matches the
                        // String.format replies.
                        val pref = mContext!!.getSharedPreferences("JSPAPP_PREF", Context.MODE_PRIVATE)

                        val guideContent = pref.getString("MGM_GUIDE_CONTENT_KEY", "") ?: ""

                        var base64EncodedStr = if (guideContent.isNotEmpty()) guideContent.toByteArray(Charsets.UTF_8).let {
                            Base64.encodeToString(it, Base64.NO_WRAP);
                        } else "";
                        val params = mapOf("data" to base64EncodedStr);
                        val fnSet = "javascript:callWebFn('" + Gson().toJson(mapOf("fnName" to "sendMgmDesc", "params" to params)) + "')";

                        if (mWeb != null) {
                            InstrumentationCallbacks.loadUrlCalled(mWeb!!)
                            mWeb?.loadUrl(fnSet);
                        }
                    }
                }
            }
        }
    }
}
