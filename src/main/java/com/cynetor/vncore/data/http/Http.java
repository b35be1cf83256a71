/*
 * Wraps signed Volley requests and sends every outcome, success or failure, to the one success
 * listener; each class passes null as the error listener. JsonRequest turns a response or a
 * VolleyError into an ObjectQueryResponse with the status, raw text, parsed JSON object or array,
 * ETag and error. StringRequest keeps only the decoded text, in a StringQueryResponse.
 * StatusRequest yields only the status code. Each deliverError override calls deliverResponse, so
 * listeners must inspect the error or the code instead of waiting for an error callback.
 */
package com.cynetor.vncore.data.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Http
{

	/**
	 * Result handed to the JsonRequest listener. Its private fields are filled by
	 * JsonRequest.createObjectFromNetworkResponse and createObjectFromError, which can reach them
	 * because both classes are nested in Http. Object and list are never both set, since the first
	 * character of the text picks one branch.
	 */
	public static class ObjectQueryResponse
	{
		private JsonRequest m_Request;
		private int m_ResponseCode;
		private String m_ETag;
		/**
		 * True only when a response exists and Volley did not mark it not-modified; a missing
		 * response gives false.
		 */
		private boolean m_IsModified;
		private String m_String;
		private JSONObject m_Object;
		private JSONArray m_List;
		private Exception m_Error;

		public JsonRequest getRequest()
		{
			return m_Request;
		}

		public int getResponseCode()
		{
			return m_ResponseCode;
		}

		public String getETag()
		{
			return m_ETag;
		}

		public boolean isModified()
		{
			return m_IsModified;
		}

		public String getString()
		{
			return m_String;
		}

		public JSONObject getObject()
		{
			return m_Object;
		}

		public JSONArray getList()
		{
			return m_List;
		}

		public Exception getError()
		{
			return m_Error;
		}

		public void setResponseCode(int m_ResponseCode)
		{
			this.m_ResponseCode = m_ResponseCode;
		}
	}

	/**
	 * Request whose listener gets an ObjectQueryResponse for success and failure alike. m_Param is
	 * carried along unchanged so the caller can read it back through getRequest().
	 */
	public static class JsonRequest extends OAuthJsonRequest<ObjectQueryResponse>
	{
		public Map<String, String> m_Headers;
		public Object m_Param;

		public JsonRequest(int method, String url, String requestBody, OAuth sign, Listener<ObjectQueryResponse> listener)
		{
			super(method, url, requestBody, sign, listener, null);
			m_Headers = new HashMap<String, String>();
		}

		public JsonRequest(String url, Listener<ObjectQueryResponse> listener)
		{
			this(url, null, null, listener);
		}

		public JsonRequest(String url, int method, OAuth sign, Listener<ObjectQueryResponse> listener)
		{
			super(method, url, null, sign, listener, null);
			m_Headers = new HashMap<String, String>();
		}

		public JsonRequest(String url, OAuth sign, Listener<ObjectQueryResponse> listener)
		{
			this(url, null, sign, listener);
		}

		/**
		 * A non-null body means POST and null means GET, so an empty-string body still sends POST.
		 */
		public JsonRequest(String url, String requestBody, OAuth sign, Listener<ObjectQueryResponse> listener)
		{
			super(requestBody != null ? Method.POST : Method.GET, url, requestBody, sign, listener, null);
			m_Headers = new HashMap<String, String>();
		}

		public Object getParam()
		{
			return m_Param;
		}

		public void setParam(Object param)
		{
			m_Param = param;
		}

		private void addHeader(String name, String value)
		{
			m_Headers.put(name, value);
		}

		public void addContentTag(String tag)
		{
			addHeader("\"if-none-match\"", tag);
		}

		/**
		 * Starts from the parent's headers, which hold Authorization and Accept, then copies
		 * m_Headers over them, so a key set here replaces the parent's value for that key.
		 */
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError
		{
			Map<String, String> headers = new HashMap<String, String>(super.getHeaders());

			if (!m_Headers.isEmpty())
			{
				Set<String> keys = m_Headers.keySet();

				for (String key : keys)
				{
					String value = m_Headers.get(key);

					headers.put(key, value);
				}
			}
			return headers;
		}

		/**
		 * Always reports success; status and parse results travel inside the ObjectQueryResponse,
		 * and the cache entry comes from the response headers.
		 */
		@Override
		protected Response<ObjectQueryResponse> parseNetworkResponse(NetworkResponse response)
		{
			Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

			return Response.success(createObjectFromNetworkResponse(response), cacheEntry);
		}

		/**
		 * Turns a failure into a normal delivery, so the listener sees an ObjectQueryResponse with
		 * m_Error set.
		 */
		@Override
		public void deliverError(VolleyError error)
		{
			deliverResponse(createObjectFromError(error));
		}

		/**
		 * A null response yields code -1 and not-modified false; parseResponseString then throws
		 * on it, the empty catch leaves m_String null, and no JSON or ETag is set.
		 */
		protected ObjectQueryResponse createObjectFromNetworkResponse(NetworkResponse response)
		{
			ObjectQueryResponse data = new ObjectQueryResponse();

			data.m_Request = this;
			data.m_ResponseCode = (response != null ? response.statusCode : -1);
			data.m_IsModified = (response != null ? !response.notModified : false);

			try
			{
				data.m_String = parseResponseString(response);
			}
			catch (Exception exception)
			{
			}

			// JSON and ETag are read only for 200, 201, 202 and 304. For example a 404 with body
			// {"e":1} keeps the text in m_String but leaves m_Object null.
			if (null != data.m_String &&
				(data.m_ResponseCode == HttpURLConnection.HTTP_OK ||
					data.m_ResponseCode == HttpURLConnection.HTTP_CREATED ||
					data.m_ResponseCode == HttpURLConnection.HTTP_ACCEPTED ||
					data.m_ResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED))
			{
				data.m_String = data.m_String.trim();

				// '{' gives m_Object, '[' gives m_List, and anything else, such as an empty 304
				// body, leaves both null. A parse failure is swallowed and also leaves the field
				// null.
				if (data.m_String.startsWith("{"))
				{
					try
					{
						data.m_Object = JSONObjectInstrumentation.init(data.m_String);
					}
					catch (Exception exception)
					{
					}
				}
				else if (data.m_String.startsWith("["))
				{
					try
					{
						data.m_List = JSONArrayInstrumentation.init(data.m_String);
					}
					catch (Exception exception)
					{
					}
				}
				if (response != null &&
					response.headers != null)
				{
					String eTag = response.headers.get("ETag");

					if (eTag != null)
					{
						data.m_ETag = eTag;
					}
				}
			}
			return data;
		}

		/**
		 * Runs the normal parse on the response attached to the error, so an HTTP error still
		 * carries its code and body text; with no attached response the code is -1.
		 */
		protected ObjectQueryResponse createObjectFromError(VolleyError error)
		{
			ObjectQueryResponse data = createObjectFromNetworkResponse(error != null ? error.networkResponse : null);

			data.m_Error = error;

			return data;
		}
	}

	public static class StringQueryResponse
	{
		private StringRequest m_Request;
		private int m_ResponseCode;
		private String m_String;
		private Exception m_Error;

		StringQueryResponse()
		{
		}

		StringQueryResponse(StringRequest request, NetworkResponse response)
		{
			this.m_Request = request;
			this.m_ResponseCode = (response != null ? response.statusCode : -1);

			try
			{
				// The charset comes from the response headers, with UTF-8 when none is named. A
				// decode failure leaves m_String null.
				this.m_String = (response != null ?
					new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
					: null);
			}
			catch (Exception exception)
			{
			}
		}

		/**
		 * Takes the error's network response when there is one, then records the error; only this
		 * constructor sets m_Error.
		 */
		StringQueryResponse(StringRequest request, VolleyError error)
		{
			this(request, (error != null ? error.networkResponse : null));

			this.m_Error = error;
		}

		public StringRequest getRequest()
		{
			return m_Request;
		}

		public int getResponseCode()
		{
			return m_ResponseCode;
		}

		public String getString()
		{
			return m_String;
		}

		public Exception getError()
		{
			return m_Error;
		}
	}

	public static class StringRequest extends OAuthJsonRequest<StringQueryResponse>
	{
		public StringRequest(String url, OAuth sign, Listener<StringQueryResponse> listener)
		{
			this(url, null, sign, listener);
		}

		public StringRequest(String url, String requestBody, OAuth sign, Listener<StringQueryResponse> listener)
		{
			super(requestBody != null ? Method.POST : Method.GET, url, requestBody, sign, listener, null);
		}

		@Override
		protected Response<StringQueryResponse> parseNetworkResponse(NetworkResponse response)
		{
			return Response.success(new StringQueryResponse(this, response), HttpHeaderParser.parseCacheHeaders(response));
		}

		@Override
		public void deliverError(VolleyError error)
		{
			deliverResponse(new StringQueryResponse(this, error));
		}
	}

	/**
	 * Delivers just the HTTP status as an Integer; the four-argument constructor always uses POST.
	 */
	public static class StatusRequest extends OAuthJsonRequest<Integer>
	{
		public StatusRequest(String url, String requestBody, OAuth sign, Listener<Integer> listener)
		{
			super(Method.POST, url, requestBody, sign, listener, null);
		}

		public StatusRequest(int method, String url, String requestBody, OAuth sign, Listener<Integer> listener)
		{
			super(method, url, requestBody, sign, listener, null);
		}

		@Override
		protected Response<Integer> parseNetworkResponse(NetworkResponse response)
		{
			return Response.success(response.statusCode, HttpHeaderParser.parseCacheHeaders(response));
		}

		/**
		 * Failures also reach the success listener, carrying the attached response's status or
		 * else 1000, a value no three-digit HTTP status can equal.
		 */
		@Override
		public void deliverError(VolleyError error)
		{
			final int HTTP_NETWORK_ERROR = 1000;
			int responseCode = (null != error.networkResponse ? error.networkResponse.statusCode : HTTP_NETWORK_ERROR);

			deliverResponse(responseCode);
		}
	}
}
