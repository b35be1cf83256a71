/*
 * Base for the JSON requests here: it keeps an optional OAuth signer and a free client-data
 * object, and signs the request when Volley asks for headers. getHeaders hashes the body with
 * SHA-1 and maps the Volley method code to its name through getMethodString. It passes both, with
 * the URL, to OAuth.getAuthorizationHeader and adds the result as Authorization next to Accept.
 * The static helpers decode a response into text, a JSONObject or a JSONArray for subclasses.
 */
package com.cynetor.vncore.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.utils.CyneTorLog;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuthJsonRequest<T> extends JsonRequest<T>
{
	protected OAuth m_OAuth;
	protected Object m_ClientData;

	public OAuthJsonRequest(String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		this(url, requestBody, null, listener, errorListener);
	}

	/**
	 * Uses the Volley constructor without a method, which leaves the method as
	 * DEPRECATED_GET_OR_POST; getMethodString then signs it as POST or GET depending on the body.
	 * Unlike the method-taking constructor, this path does not log the URL.
	 */
	public OAuthJsonRequest(String url, String requestBody, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		super(url, requestBody, listener, errorListener);

		m_OAuth = sign;
	}

	public OAuthJsonRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		this(method, url, requestBody, null, listener, errorListener);
	}

	public OAuthJsonRequest(int method, String url, String requestBody, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		super(method, url, requestBody, listener, errorListener);
		m_OAuth = sign;
		CyneTorLog.d(OAuthJsonRequest.class.getSimpleName(), url);
	}

	static public JSONObject parseResponseJsonObject(NetworkResponse response) throws JSONException, UnsupportedEncodingException
	{
		return JSONObjectInstrumentation.init(parseResponseString(response));
	}

	static public JSONArray parseResponseJsonArray(NetworkResponse response) throws JSONException, UnsupportedEncodingException
	{
		return JSONArrayInstrumentation.init(parseResponseString(response));
	}

	static public String parseResponseString(NetworkResponse response) throws UnsupportedEncodingException
	{
		// The charset is read from the Content-Type header, with UTF-8 when none is named. An
		// unsupported charset throws UnsupportedEncodingException.
		return new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
	}

	/**
	 * The name is part of the signed base string, so it has to match the method actually sent; an
	 * unknown code throws IllegalStateException.
	 */
	protected String getMethodString()
	{
		String method;

		switch(getMethod())
		{
			case Request.Method.GET:
				method = "GET";
				break;
			case Request.Method.DELETE:
				method = "DELETE";
				break;
			case Request.Method.POST:
				method = "POST";
				break;
			case Request.Method.PUT:
				method = "PUT";
				break;

			case Request.Method.HEAD:
				method = "HEAD";
				break;
			case Request.Method.OPTIONS:
				method = "OPTIONS";
				break;
			case Request.Method.TRACE:
				method = "TRACE";
				break;
			case Request.Method.PATCH:
				method = "PATCH";
				break;
			case Request.Method.DEPRECATED_GET_OR_POST:
				if(getBody() != null) {
					method = "POST";
				} else {
					method = "GET";
				}
				break;
			default:
				throw new IllegalStateException("Unknown method type.");
		}

		return method;
	}

	public OAuth getOAuth()
	{
		return m_OAuth;
	}

	public Object getClientData()
	{
		return m_ClientData;
	}

	public void setClientData(Object data)
	{
		m_ClientData = data;
	}

	/**
	 * Runs each time Volley builds headers, so each call makes a fresh nonce and timestamp. With
	 * no body the hash stays null and no body hash appears in the header. A hashing or signing
	 * failure becomes AuthFailureError, and without an OAuth only Accept is added.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		String header = null;

		if (m_OAuth != null)
		{
			String hash = null;
			try
			{
				byte[] postBody = getBody();

				if (postBody != null)
				{
					hash = OAuth.computeSHA1(postBody);
				}
				header = m_OAuth.getAuthorizationHeader(getMethodString(), getUrl(), hash, null);
			}
			catch (UnsupportedEncodingException e)
			{
				throw new AuthFailureError();
			}
			catch (GeneralSecurityException e)
			{
				throw new AuthFailureError();
			}
		}

		// The parent's headers are copied so Authorization and Accept can be set on top of them,
		// replacing any parent value for those keys.
		Map<String, String> headers = new HashMap<String, String>(super.getHeaders());

		if(null != header)
		{
			headers.put("Authorization", header);
		}

		headers.put("Accept", "*/*");

		return headers;
	}
}
