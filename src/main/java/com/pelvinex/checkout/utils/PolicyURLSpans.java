/*
 * A URLSpan whose click opens its URL through the CheckoutNavigator singleton's
 * showCheckoutFragment instead of URLSpan's default handling. Its link text is drawn without an
 * underline.
 */
package com.pelvinex.checkout.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.pelvinex.checkout.session.CheckoutNavigator;

class PolicyURLSpans extends URLSpan
{

    private static final byte[] obfuscatedBytes = new byte[] { 12, -98, -45, 80, -3, 39, -45, -1, 2, -12, 45, 22 };
    private final String url;

    public PolicyURLSpans( String url )
    {
        super( url );

        this.url = url;
    }

    @Override
    public void onClick( View widget )
    {
        // Decodes a string that is only interned, never used.
        byte seed = obfuscatedBytes[7];
        int step = seed + 1;
        byte[] data = obfuscatedBytes;
        int length = 9 - step * 2;
        byte[] decoded = new byte[length];
        int value = step * 4 + 111;
        int index = seed + 4;
        int pos = 0;

        while ( true )
        {
            int next = pos + 1;
            decoded[pos] = (byte) value;
            index++;
            if ( next == length )
            {
                break;
            }
            value = value - data[index] - 4;
            pos = next;
        }
        new String( decoded, 0 ).intern();

    	// super.onClick is not called, so URLSpan never sends its ACTION_VIEW intent. The two null
    	// arguments are passed to showCheckoutFragment as they are.
    	CheckoutNavigator.getInstance().showCheckoutFragment(url, null, null);
        
    }

    @Override
    public void updateDrawState( TextPaint ds )
    {
        // The super call applies the link colour and underline first, and the underline is then
        // switched off. Reversing these two calls would bring the underline back.
        super.updateDrawState( ds );
        ds.setUnderlineText( false );
    }
}
