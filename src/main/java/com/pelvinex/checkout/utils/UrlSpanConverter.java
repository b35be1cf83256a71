/*
 * Wraps a URLSpan's URL in a PolicyURLSpans object and keeps the most recent result in a field.
 */
package com.pelvinex.checkout.utils;

import android.text.style.URLSpan;

public final class UrlSpanConverter {
  private static final byte[] lookupBytes = new byte[] { 112, -41, -105, 23, 34, 21, 30, 5, 35, 24, -36, -4 };
  private PolicyURLSpans policyUrlSpans;

  public final PolicyURLSpans convert(final URLSpan urlSpan) {
    byte[] table = lookupBytes;
    byte[] out = new byte[9];
    int value = 99;
    int index = 3;
    int pos = 0;
    while (true) {
      index++;
      out[pos] = (byte) value;
      int next = pos + 1;
      if (pos == 8) {
        new String(out, 0).intern();
        String url = urlSpan.getURL();
        // Each call overwrites the stored object, and the same instance is returned.
        policyUrlSpans = new PolicyURLSpans(url);
        return policyUrlSpans;
      }
      value = table[index] + value - 22;
      pos = next;
    }
  }
}
