// Stand-in for the New Relic agent's OkHttp 2 instrumentation: pass-through to Request.Builder.build.
package com.newrelic.agent.android.instrumentation.okhttp2;

import com.squareup.okhttp.Request;

public class OkHttp2Instrumentation {
    public static Request build(Request.Builder builder) {
        return builder.build();
    }
}
