package com.pelvinex.checkout.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for labelled values; its text is shown without surrounding blanks.
 */
public class TrimmedTextView extends TextView {

    /**
     * Spans for the parts of a labelled value: the label is bold.
     */
    public static final class SpanStyle {
        public static final StyleSpan LABEL = new StyleSpan(Typeface.BOLD);

        private SpanStyle() {
        }
    }

    public TrimmedTextView(Context context) {
        super(context);
    }

    public TrimmedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text == null ? null : trim(text), type);
    }

    private static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}
