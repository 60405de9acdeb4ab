/*
 * Stand-in for the AppDynamics agent's InstrumentationCallbacks (a bytecode-instrumentation agent,
 * not served): the click listener is set on the view, the other callbacks only note the call.
 */
package com.appdynamics.eumagent.runtime;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class InstrumentationCallbacks {
    private static final String TAG = "AppDynamics";

    private InstrumentationCallbacks() {
    }

    public static void setOnClickListenerCalled(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void onStartCalled(Object owner) {
        Log.d(TAG, "onStart " + owner);
    }

    public static void onResumeCalled(Object owner) {
        Log.d(TAG, "onResume " + owner);
    }

    public static void onPauseCalled(Object owner) {
        Log.d(TAG, "onPause " + owner);
    }

    public static void onStopCalled(Object owner) {
        Log.d(TAG, "onStop " + owner);
    }

    public static void loadUrlCalled(WebView webView) {
        Log.d(TAG, "loadUrl " + webView);
    }

    public static void onPageFinishedCalled(WebViewClient client, WebView webView, String url) {
        Log.d(TAG, "onPageFinished " + url);
    }
}
