/*
 * Volley request whose successful body is parsed into a JSONArray, with optional OAuth signing
 * supplied by OAuthJsonRequest. Constructors that take a body use GET when it is null and POST
 * otherwise; the two without a body always use GET.
 */
package com.cynetor.vncore.data.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class OAuthJsonArrayRequest extends OAuthJsonRequest<JSONArray>
{

	public OAuthJsonArrayRequest(String url, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener)
	{
		super(Method.GET, url, null, listener, errorListener);
	}

	public OAuthJsonArrayRequest(String url, String requestBody, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener)
	{
		super(requestBody == null ? Method.GET : Method.POST, url, requestBody, listener, errorListener);
	}


	public OAuthJsonArrayRequest(String url, OAuth sign, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener)
	{
		super(Method.GET, url, null, sign, listener, errorListener);
	}

	public OAuthJsonArrayRequest(String url, String requestBody, OAuth sign, Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener)
	{
		super(requestBody == null ? Method.GET : Method.POST, url, requestBody, sign, listener, errorListener);
	}

	/**
	 * Text that is not a valid JSON array, or that is in an unsupported charset, becomes a
	 * ParseError, which Volley passes to the error listener instead of the success listener.
	 */
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
	{
		Response<JSONArray> result;

		try
		{
			result = Response.success(
					parseResponseJsonArray(response),
					HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			result = Response.error(new ParseError(e));
		}
		catch (JSONException je)
		{
			result = Response.error(new ParseError(je));
		}

		return result;
	}
}
