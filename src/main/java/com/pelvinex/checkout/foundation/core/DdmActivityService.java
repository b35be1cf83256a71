/*
 * Retrofit interface for a single asynchronous GET under /ddm/activity whose result the callback
 * receives typed as String.
 */
package com.pelvinex.checkout.foundation.core;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;

public interface DdmActivityService {

    /**
     * segmentPathAttributes fills one path segment and is URL-encoded, so a slash in it is escaped
     * rather than adding segments.
     */
    @Headers({"Accept: application/json"})
    @GET("/ddm/activity/{segmentPathAttributes}")
    void getDdmActivity(@Path("segmentPathAttributes") String segmentPathAttributes, Callback<String> callback);
}
