/*
 * Text view that shrinks its font until the text fits the space it is given. The constructor fixes
 * a target pixel size from Font.FontSize and Screen.ddpY. refitText either restores that size or
 * searches downward for a smaller one, measuring with a private Paint copy so the view's own paint
 * is left alone. onMeasure, onTextChanged and onSizeChanged each start a refit with the current
 * text and dimensions.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;

public class FontFitTextView extends TextView {

    /**
     * Target font size in pixels; refitting never sets a larger size.
     */
    private int m_FontSizeInPX;
    private Paint m_Paint;

    public FontFitTextView(Context context, CharSequence text, int fontSize, int textColor, int font, int textAlign, boolean multiline) {
        super(context);

        setText(text);
        int nFontSize = Font.FontSize.getFontSize(fontSize);
        m_FontSizeInPX = Screen.ddpY(nFontSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, m_FontSizeInPX);
        setTextColor(textColor);
        setTypeface(Font.create(font));
        setGravity(textAlign);
        setSingleLine(!multiline);
        setEllipsize(multiline ? null : android.text.TextUtils.TruncateAt.END);

        m_Paint = new Paint();
        m_Paint.set(this.getPaint());
    }

    /**
     * Shrinks the text size by binary search until the text bounds fit the available area
     */
    private void refitText(String text, int textWidth, int textHeight) {
        // Width is zero before layout, including during the constructor's setText call before
        // m_Paint is assigned, so no measuring happens then.
        if (textWidth > 0) {
            int thisPaddingWidth = getPaddingLeft() + getPaddingRight();
            int availableWidth = textWidth - thisPaddingWidth;

            int thisPaddingHeight = getPaddingTop() + getPaddingBottom();
            int availableHeight = textHeight - thisPaddingHeight;
            m_Paint.set(this.getPaint());
            m_Paint.setTextSize(m_FontSizeInPX);

            // check if the text with the original text size will fit
            if (m_Paint.measureText(text) <= availableWidth) {
                // done and good
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_FontSizeInPX);
            } else {
                // The fast path above compares width only; this search checks both width and
                // height of the text bounds. Example: with a 40 px target it tries 21 first, then
                // halves the interval on each pass until it is one pixel or less. min always holds
                // a size that fit, or the floor of 2, and that is the size applied.
                float min = 2;
                float max = m_FontSizeInPX;
                float size;
                Rect bounds = new Rect();
                // Copies the view's paint again so typeface and other settings match; the size is
                // overwritten on each pass.
                m_Paint.set(this.getPaint());
                while((max - min) > 1) {
                    // set the font size and measure the rectangle
                    size = (max + min) / 2;
                    m_Paint.setTextSize(size);
                    m_Paint.getTextBounds(text, 0, text.length(), bounds);
                    if(bounds.width() < availableWidth && bounds.height() < availableHeight) {
                        min = size; // too small
                    } else {
                        max = size; // too big
                    }
                }
                // use the smallest size that worked
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int superWidth = this.getMeasuredWidth();
        int superHeight = this.getMeasuredHeight();
        // Fits against the width the parent offers but the height super measured.
        refitText(this.getText().toString(), parentWidth, superHeight);
        // Re-applies super's measured size after refitText, which may have changed the text size.
        this.setMeasuredDimension(superWidth, superHeight);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        refitText(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a change of width triggers a refit here.
        if (w != oldw) {
            refitText(this.getText().toString(), w, h);
        }
    }


    public static FontFitTextView create(ViewGroup parent, CharSequence text, int fontSize, int textColor, int font, int textAlign, boolean multiline)
    {
        FontFitTextView label = new FontFitTextView(parent.getContext(), text, fontSize, textColor, font, textAlign, multiline);
        parent.addView(label);
        return label;
    }

    public static FontFitTextView create(Context context, CharSequence text, int fontSize, int textColor, int font, int textAlign, boolean multiline)
    {
        FontFitTextView label = new FontFitTextView(context, text, fontSize, textColor, font, textAlign, multiline);
        label.setText(text);
        return label;
    }
}
