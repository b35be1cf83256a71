/*
 * Builds OAuth 1.0 HMAC-SHA1 Authorization header values. An instance holds the client key and
 * secret plus an optional token and token secret. getAuthorizationHeader collects the oauth_
 * values, any extra parameters and the URL's query pairs into one sorted list. It then builds the
 * base string from the method, the normalized URL and that list, signs it with computeSignature
 * and formats the header. computeSHA1 gives the body hash that callers pass in, and escape
 * percent-encodes through one shared encoder.
 */
package com.cynetor.vncore.data.http;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;

public class OAuth
{
	/**
	 * Name/value list for the parameter string. addIfValueNotNull drops both null and empty
	 * values, so an absent token adds no oauth_token entry.
	 */
	public static class ParameterPairs extends ArrayList<ParameterPair>
	{
		private static final long serialVersionUID = 1L;

		public void add(String name, String value)
		{
			super.add(new ParameterPair(name, value));
		}

		public void addIfValueNotNull(String name, String value)
		{
			if (value != null && value.length() > 0)
			{
				add(name, value);
			}
		}
	}

	public static class ParameterPair implements NameValuePair, Comparable<ParameterPair>
	{
		String m_Name;
		String m_Value;

		public ParameterPair(String name, String value)
		{
			m_Name = name;
			m_Value = value;
		}

		@Override
		public String getName()
		{
			return m_Name;
		}

		@Override
		public String getValue()
		{
			return m_Value;
		}

		/**
		 * Orders by name, then by value; for example a=2 sorts before b=1, and a=1 before a=2.
		 * Collections.sort uses this order for the signing list.
		 */
		@Override
		public int compareTo(ParameterPair another)
		{
			int cmp = m_Name.compareTo(another.getName());
			if (cmp == 0)
				cmp = m_Value.compareTo(another.getValue());
			return cmp;
		}
	}

	protected String m_ClientKey;
	protected String m_ClientSecret;
	protected String m_Token;
	protected String m_TokenSecret;

	/**
	 * Static and non-final, so changing the version or the realm affects every instance at once.
	 */
	protected static String m_Version = "1.0";
	protected static String m_Realm = "";
	private static final PercentEncode ESCAPER = new PercentEncode("-_.~", false);
	@SuppressLint("TrulyRandom")
	private static final SecureRandom RANDOM = new SecureRandom();

	public OAuth()
	{
	}

	public OAuth(String clientKey, String clientSecret)
	{
		this.m_ClientKey = clientKey;
		this.m_ClientSecret = clientSecret;
	}

	public OAuth(String clientKey, String clientSecret, String token, String tokenSecret)
	{
		this.m_ClientKey = clientKey;
		this.m_ClientSecret = clientSecret;
		this.m_Token = token;
		this.m_TokenSecret = tokenSecret;
	}

	/**
	 * Reuses the client key and secret of provider with a new token pair.
	 */
	public OAuth(OAuth provider, String token, String tokenSecret)
	{
		this.m_ClientKey = provider.getClientKey();
		this.m_ClientSecret = provider.m_ClientSecret;
		this.m_Token = token;
		this.m_TokenSecret = tokenSecret;
	}

	public String getClientKey()
	{
		return m_ClientKey;
	}

	public String getToken()
	{
		return m_Token;
	}

	public String getMethod()
	{
		return "HMAC-SHA1";
	}

	public String computeSignature(String signatureBaseString) throws GeneralSecurityException, UnsupportedEncodingException
	{
		return computeSignature(signatureBaseString.getBytes("UTF-8"));
	}

	/**
	 * The key is the escaped client secret, '&', then the escaped token secret, with a null side
	 * left empty. With only a client secret s the key is "s&". The HMAC output is Base64 with no
	 * line breaks.
	 */
	public String computeSignature(byte[] signatureBaseString) throws GeneralSecurityException, UnsupportedEncodingException
	{
		StringBuilder keyBuf = new StringBuilder();
		if (m_ClientSecret != null)
			keyBuf.append(ESCAPER.encode(m_ClientSecret, "UTF-8"));
		keyBuf.append('&');
		if (m_TokenSecret != null)
			keyBuf.append(ESCAPER.encode(m_TokenSecret, "UTF-8"));

		// Apply the HMAC algorithm
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(keyBuf.toString().getBytes("UTF-8"), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(signatureBaseString), Base64.NO_WRAP);
	}

	/**
	 * Base64 of the SHA-1 digest, with no line breaks; OAuthJsonRequest uses it as the body hash
	 * of a request.
	 */
	public static String computeSHA1(byte[] buffer) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(buffer, 0, buffer.length);

		return Base64.encodeToString(md.digest(), Base64.NO_WRAP);

	}

	public static String computeSHA1(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		return computeSHA1(str.getBytes("UTF-8"));
	}

	/**
	 * Splits on '&', then splits each piece on its first '=' and URL-decodes both sides. A piece
	 * without '=' gets an empty value, so "a=1&b" yields (a,1) and (b,""). A null url adds
	 * nothing.
	 */
	public static void decodeUrlParameters(ParameterPairs list, String url) throws UnsupportedEncodingException
	{
		if (url != null)
		{
			String[] params = url.split("&");
			for (String param : params)
			{
				String[] keyval = param.split("=", 2);
				String key = URLDecoder.decode(keyval[0], "UTF-8");
				String value = "";

				if (keyval.length > 1)
				{
					value = URLDecoder.decode(keyval[1], "UTF-8");
				}

				list.add(new ParameterPair(key, value));
			}
		}
	}

	/**
	 * Same split as decodeUrlParameters, but names and values stay in their percent-encoded form.
	 */
	public static void addUrlParameters(ParameterPairs list, String url)
	{
		if (url != null)
		{
			String[] params = url.split("&");
			for (String param : params)
			{
				String[] keyval = param.split("=", 2);
				String key = keyval[0];
				String value = "";

				if (keyval.length > 1)
				{
					value = keyval[1];
				}

				list.add(new ParameterPair(key, value));
			}
		}
	}



	public String getAuthorizationHeader(String method, String url, String hash, Map<String, String> params) throws GeneralSecurityException
	{
		// The nonce is a random long written in hex, and the timestamp is in whole seconds. The
		// same two values go into both the signature and the header, so they match.
		String nonce = Long.toHexString(Math.abs(RANDOM.nextLong()));
		String timestamp = Long.toString(System.currentTimeMillis() / 1000); /*seconds*/
		String signature = "";

		Uri uri = Uri.parse(url);
		ParameterPairs list = new ParameterPairs();
		// Values that end up null or empty are skipped, so a missing token or body hash leaves no
		// entry in the signed list.
		list.addIfValueNotNull("oauth_consumer_key", escape(m_ClientKey));
		list.addIfValueNotNull("oauth_nonce", nonce);
		list.addIfValueNotNull("oauth_signature_method", getMethod());
		list.addIfValueNotNull("oauth_timestamp", timestamp);
		list.addIfValueNotNull("oauth_token", escape(m_Token));
		list.addIfValueNotNull("oauth_version", m_Version);
		list.addIfValueNotNull("oauth_body_hash", escape(hash));


		// Caller parameters are added as given, without escaping.
		if (params != null)
		{
			for (Map.Entry<String, String> pair : params.entrySet())
			{
				list.add(pair.getKey(), pair.getValue());
			}
		}

		// Query pairs stay encoded and share the list with the oauth_ pairs, so all of them are
		// sorted into one parameter string.
		String queryString = uri.getEncodedQuery();
		// both added!
		addUrlParameters(list, queryString);
		Collections.sort(list);

		StringBuilder listBuf = new StringBuilder();
		boolean first = true;
		for (ParameterPair pair : list)
		{
			if (first)
				first = false;
			else
				listBuf.append('&');

			listBuf.append(pair.getName()).append('=');
			String value = pair.getValue();
			// An empty value still emits the name followed by '='.
			if (value != null && value.length() > 0)
			{
				listBuf.append(value);
			}
		}

		String paramString = listBuf.toString();

		Uri.Builder baseUri = new Uri.Builder();
		String scheme = uri.getScheme();
		baseUri.scheme(scheme);
		for (String segment : uri.getPathSegments())
		{
			baseUri.appendPath(segment);
		}
		String encodedPath = uri.getEncodedPath();
		if (encodedPath != null && encodedPath.endsWith("/"))
			baseUri.appendPath("");

		int port = uri.getPort();
		if (port < 0 ||
				("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))
		{
			baseUri.authority(uri.getHost());
		}
		else
		{
			baseUri.encodedAuthority(uri.getHost() + ":" + port);
		}
		String basePath = baseUri.build().toString();

		StringBuilder base = new StringBuilder();
		// Because the parameters were escaped one by one, their '%' and '&' are encoded a second
		// time here inside the base string.
		base.append(escape(method)).append('&');
		base.append(escape(basePath)).append('&');
		base.append(escape(paramString));
		String baseString = base.toString();
		try
		{
			signature = computeSignature(baseString);
		}
		catch (UnsupportedEncodingException e)
		{
			// can't happen
		}

		// Each non-null value is written as name="value" followed by a comma, with both sides
		// escaped; the final substring drops the last comma.
		StringBuilder header = new StringBuilder();

		header.append("OAuth");
		appendParameter(header, "realm", m_Realm);
		appendParameter(header, "oauth_body_hash", hash);
		appendParameter(header, "oauth_version", m_Version);
		appendParameter(header, "oauth_consumer_key", getClientKey());
		appendParameter(header, "oauth_token", getToken());
		appendParameter(header, "oauth_timestamp", timestamp);
		appendParameter(header, "oauth_nonce", nonce);
		appendParameter(header, "oauth_signature_method", getMethod());
		appendParameter(header, "oauth_signature", signature);

		return header.substring(0, header.length() - 1);
	}

	private static void appendParameter(StringBuilder buf, String name, String value)
	{
		if (value != null)
		{
			buf.append(' ').append(escape(name)).append("=\"").append(escape(value)).append("\",");
		}
	}

	public static String escape(String s)
	{
		return ESCAPER.encode(s);
	}
}
