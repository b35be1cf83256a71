/*
 * Base for Volley requests that may be signed with OAuth: subclasses turn the NetworkResponse into
 * their result type using the static parse helpers, and the stored listener receives that result.
 * getHeaders adds an Authorization header when a signer was given. The signature is built from the
 * method name, the URL and getParams(), so a subclass's parameters must be ready before Volley
 * asks for headers. Constructors without an OAuth argument leave the signer null, and such
 * requests go out unsigned.
 */
package com.cynetor.vncore.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OAuthRequest<T> extends Request<T>
{
    /**
     * Null means the request is sent unsigned; protected so subclasses can read or replace the
     * signer.
     */
    protected OAuth m_OAuth = null;
    private final Response.Listener<T> mListener;

    public OAuthRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        this(url, null, listener, errorListener);
    }

    public OAuthRequest(String url, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        // Volley's two-argument constructor uses Method.DEPRECATED_GET_OR_POST, which
        // getMethodString resolves by checking whether there is a body.
        super(url, errorListener);

        m_OAuth = sign;
        mListener = listener;
    }



    public OAuthRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        this(method, url, null, listener, errorListener);
    }

    public OAuthRequest(int method, String url, OAuth sign, Response.Listener<T> listener, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);

        m_OAuth = sign;
        mListener = listener;
    }

    static protected JSONObject parseResponseJsonObject(NetworkResponse response) throws JSONException, UnsupportedEncodingException
    {
        // Builds the object through New Relic's JSONObject instrumentation wrapper; malformed text
        // throws JSONException to the caller.
        return JSONObjectInstrumentation.init(parseResponseString(response));
    }

    static protected JSONArray parseResponseJsonArray(NetworkResponse response) throws JSONException, UnsupportedEncodingException
    {
        return JSONArrayInstrumentation.init(parseResponseString(response));
    }

    static protected String parseResponseString(NetworkResponse response) throws UnsupportedEncodingException
    {
        // Decodes with the charset from the Content-Type header, with UTF-8 when none is given.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
    }

    @Override
    protected void deliverResponse(T response)
    {
        // Volley calls this with the parsed result; a null mListener would throw
        // NullPointerException here.
        mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        String authHeader = null;

        if(m_OAuth != null)
        {
            try
            {
                // The body argument is null, so only the method, URL and form params feed the
                // signature; getParams() returns null by default when a subclass adds no form
                // data.
                authHeader = m_OAuth.getAuthorizationHeader(getMethodString(), getUrl(), null, getParams());
            }
            catch (GeneralSecurityException e)
            {
                // A signing error becomes AuthFailureError, so Volley reports it to the error
                // listener and the request is not sent.
                throw new AuthFailureError();
            }

        }

        // Copies the base headers into a new HashMap so adding Authorization leaves the map
        // returned by super untouched.
        Map<String, String> mergedHeaders = new HashMap<String, String>(super.getHeaders());
        if (authHeader != null)
            mergedHeaders.put("Authorization", authHeader);
        return mergedHeaders;
    }

    protected String getMethodString()
    {
        switch(getMethod())
        {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            // The legacy method is signed as POST when getBody() returns bytes, otherwise as GET;
            // if getBody fails, GET is used.
            case Request.Method.DEPRECATED_GET_OR_POST:
            {
                try
                {
                    if (getBody() != null)
                        return "POST";
                }
                catch (AuthFailureError e)
                {
                    // swallow the exception
                }

                return "GET";
            }
            default:
                // Any other method code stops header building rather than signing with an unknown
                // verb.
                throw new IllegalStateException("Unknown method type.");
        }
    }
}
