/*
 * Builds OAuth Authorization headers and checks each one the way a server would. expectedSignature
 * takes the quoted fields from the header and merges in the query pairs, kept sorted by name. It
 * then builds the signature base string, computes HMAC-SHA1 keyed with the escaped secrets, and
 * asserts the result equals the sent signature. The tests vary the token, the query, the port and
 * a body hash, and one checks the percent-encoding on its own.
 */
package com.cynetor.vncore.data.http;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
    /** A server's check of the header (RFC 5849): rebuild the base string and the HMAC-SHA1. */
    private static String expectedSignature(String header, String method, String baseUri, String query,
                                            String consumerSecret, String tokenSecret) throws Exception {
        // A TreeMap keeps the parameters sorted by name, which is the order the normalized string
        // needs.
        Map<String, String> params = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        String sent = null;
        while (m.find()) {
            // Header values arrive percent-encoded, so each is decoded and then escaped again with
            // OAuth.escape; the signature and realm stay out of the base string.
            String value = URLDecoder.decode(m.group(2), "UTF-8");
            if (m.group(1).equals("oauth_signature")) sent = value;
            else if (!m.group(1).equals("realm")) params.put(m.group(1), OAuth.escape(value));
        }
        // Query pairs go in as they appear in the URL, already encoded. An empty query gives one
        // pair with an empty key and value; it sorts first and adds nothing, because the builder
        // is still empty when it is reached.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=");
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (normalized.length() > 0) normalized.append('&');
            normalized.append(e.getKey());
            if (!e.getValue().isEmpty()) normalized.append('=').append(e.getValue());
        }
        String base = method + "&" + OAuth.escape(baseUri) + "&" + OAuth.escape(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the escaped consumer secret, then '&', then the escaped token secret, so with
        // no token it ends in '&'.
        mac.init(new SecretKeySpec((OAuth.escape(consumerSecret) + "&" + OAuth.escape(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), sent);
        return sent;
    }

    @Test
    public void headerSignatureVerifiesWithTokenQueryAndPort() throws Exception {
        OAuth oauth = new OAuth("con key", "con+secret", "tok/en", "tok secret");
        String header = oauth.getAuthorizationHeader("GET",
                "http://127.0.0.1:8080/api/v2/events?type=game&q=a%20b", null, null);
        expectedSignature(header, "GET", "http://127.0.0.1:8080/api/v2/events", "type=game&q=a%20b",
                "con+secret", "tok secret");
    }

    @Test
    public void defaultPortIsDroppedAndBodyHashSigned() throws Exception {
        OAuth oauth = new OAuth("key", "secret");
        String hash = OAuth.computeSHA1("{\"device_guid\":\"d1\"}");
        // The explicit 443 on https must not appear in the base URI the signature covers.
        String header = oauth.getAuthorizationHeader("POST", "https://users.example:443/api/v2/access_tokens.json", hash, null);
        expectedSignature(header, "POST", "https://users.example/api/v2/access_tokens.json", "", "secret", "");
        assertEquals(true, header.contains("oauth_body_hash=\"" + OAuth.escape(hash) + "\""));
    }

    @Test
    public void percentEncodingFollowsRfc3986() {
        // Unreserved characters stay as they are, space, '+' and '/' are encoded, and the
        // non-ASCII letter becomes its UTF-8 bytes in hex.
        assertEquals("a%20b%2B%2F~-._%C3%A9", OAuth.escape("a b+/~-._\u00e9"));
    }
}
