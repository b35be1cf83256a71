package com.cynetor.vncore.data.http;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * RFC 3986 percent-encoding: ASCII letters, digits and the given safe characters stay as they are,
 * every other byte of the encoded text becomes %XX with upper-case hex. With plusForSpace a space
 * becomes '+' instead of %20. A null text gives null.
 */
public class PercentEncode
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private final String m_SafeChars;
	private final boolean m_PlusForSpace;

	public PercentEncode(String safeChars, boolean plusForSpace)
	{
		m_SafeChars = safeChars != null ? safeChars : "";
		m_PlusForSpace = plusForSpace;
	}

	public String encode(String s)
	{
		return encode(s, Charset.forName("UTF-8"));
	}

	public String encode(String s, String charsetName) throws UnsupportedEncodingException
	{
		if (!Charset.isSupported(charsetName))
			throw new UnsupportedEncodingException(charsetName);
		return encode(s, Charset.forName(charsetName));
	}

	private String encode(String s, Charset charset)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (byte b : s.getBytes(charset)) {
			char c = (char)(b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && m_SafeChars.indexOf(c) >= 0))
				out.append(c);
			else if (c == ' ' && m_PlusForSpace)
				out.append('+');
			else
				out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
		}
		return out.toString();
	}
}
