/*
 * Stand-in for the AppDynamics agent's OkHttp3 request hook (a bytecode-instrumentation agent, not
 * served): it only notes the call.
 */
package com.appdynamics.eumagent.runtime.networkrequests;

import android.util.Log;

public final class OkHttp3 {
    private OkHttp3() {
    }

    public static final class Request {
        public static final class Builder {
            public static final class build {
                public static void Enter(okhttp3.Request.Builder builder) {
                    Log.d("AppDynamics", "OkHttp3 request " + builder);
                }
            }
        }
    }
}
