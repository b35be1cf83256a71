package com.pelvinex.checkout.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.widget.ClearableEditText;

/**
 * Helper for TextView related functionality. <br>
 */
public final class TextViewHelper {

    private static final byte[] encodedBytes = { 67, -71, -12, -105, -10, -14, 14, 3, 3, 3, 3, 3 };

    /**
     * Sets up a field as disabled. <br>
     * 
     * @param et
     *            An Android <code>ClearableEditText</code> that needs to be disabled.
     */
    public static void setupDisabledField(ClearableEditText et) {
    	
    	// Not focusable, so the field cannot take keyboard input.
    	et.setFocusable(false);

    	
    	// Builds a 9-character string for Color.parseColor. Each character after the first
    	// subtracts a table entry, starting at index 4, and adds 3. Color.parseColor throws
    	// IllegalArgumentException if the result is not a color it accepts.
    	byte[] array = encodedBytes;
    	byte[] rArray = new byte[9];
    	int end = 4;
    	int key = 35;
    	for (int x = 0;; x++) {
    		rArray[x] = (byte) key;
    		if (x == 9 - 1) {
    			break;
    		}
    		key = key - array[end] + 3;
    		end++;
    	}

    	// Clears the background drawable so the plain color replaces it.
    	et.setBackgroundResource(0);
        et.setBackgroundColor(Color.parseColor(new String(rArray, 0).intern()));
    }

    /**
     * Fit a string into a View so it does not over run the space. Shrinks the text size step by step, down to
     * 11sp, until the text fits the view's measured width.
     * 
     * @param activity
     *            Activity whose display metrics are used to convert the text size.
     * @param tv
     *            The view whose text is resized.
     */
    public static void fitTextToWidth(VisaActivity activity, TextView tv) {

        CharSequence text = tv.getText();
        float width = tv.getMeasuredWidth();

        // getTextSize is in pixels. Dividing by scaledDensity gives sp, for example 42px at 3.0
        // gives 14sp.
        Float originalSize = tv.getTextSize(); // returns pixels
        float textSizeSp = originalSize
                / activity.getResources().getDisplayMetrics().scaledDensity;
        
        tv.setTextSize(textSizeSp);

        // This is a reference comparison: any result other than the same object counts as not
        // fitting. A zero measured width, as before layout, shrinks the text all the way down.
        while (text != TextUtils.ellipsize(text, tv.getPaint(), width, TextUtils.TruncateAt.END)) {

            // keep shrinking it until it fits
            if (textSizeSp < 11) {
                break;
            }

            // The size is applied before the decrement, so the smallest size set is 11 when
            // starting from a whole number.
            tv.setTextSize(textSizeSp);
            textSizeSp--;
        }

    }

}
