/*
 * Volley request whose body is parsed into a JSONObject, signed through OAuthJsonRequest when an
 * OAuth is given. Constructors without a method argument use GET when they take no body and POST
 * when they do, even if that body is null. The last constructor takes the method explicitly.
 */
package com.cynetor.vncore.data.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthJsonObjectRequest extends OAuthJsonRequest<JSONObject> {
	public OAuthJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, null, listener, errorListener);
	}

	public OAuthJsonObjectRequest(String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, requestBody, listener, errorListener);
	}

	public OAuthJsonObjectRequest(String url, OAuth sign, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, null, sign, listener, errorListener);
	}

	public OAuthJsonObjectRequest(String url, String requestBody, OAuth sign, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, requestBody, sign, listener, errorListener);
	}

	public OAuthJsonObjectRequest(int method, String url, String requestBody, OAuth sign, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, requestBody, sign, listener, errorListener);
	}

	/**
	 * Invalid JSON and unsupported charsets come back as a ParseError, so they reach the error
	 * listener; a success also carries a cache entry built from the response headers.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;

		try {
			result = Response.success(
					parseResponseJsonObject(response),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}

		return result;
	}
}
