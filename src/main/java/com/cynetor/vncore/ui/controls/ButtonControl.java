/*
 * A full-width push button made of a gradient background panel and a centred label, with a fixed
 * height taken from m_ContentH. Each constructor builds both children and attaches the click
 * listener. The overloads add a horizontal inset in m_ExtraGutterX and a free payload in data.
 * doLayout insets the panel by the extra gutter, then insets the label further by the outer gutter
 * and centres it vertically. Subclasses recolour the gradient by overriding the two colour
 * methods.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class ButtonControl extends BaseView
{
    /**
     * Gradient background; it is re-styled by setButtonEnabled and laid out inside the extra
     * gutter only.
     */
    public View         m_BackPanel;
    public TextView     m_TextView;

    /**
     * Unscaled height, passed through Screen.ddpY in onMeasure.
     */
    public int          m_ContentH = 60;
    protected int       m_OuterGutterX = 10;
    /**
     * Not read by the code shown here; only the outer and extra gutters affect layout.
     */
    protected int       m_InnerGutterX = 15;

    protected int      m_ExtraGutterX = 0;

    protected int m_BackPanelRadius = 5;

    /**
     * Caller-owned payload that the button itself never reads.
     */
    public Object data;

    public ButtonControl(Context context, String title, int titleColor, View.OnClickListener click)
    {
        super(context);
        m_BackPanel = Utils.Layer.create(this);
        // getButtonStartColor and getButtonEndColor are called here, during construction, so
        // subclass overrides run before the subclass's own field initializers and should return
        // constants.
        Drawables.setGradient(m_BackPanel, getButtonStartColor(), getButtonEndColor(), GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
        m_TextView = Utils.Label.create(this, title, 24, titleColor, Font.Style.Book, Gravity.CENTER);

        setOnClickListener(click);
    }

    public ButtonControl(Context context, Spanned title, View.OnClickListener click)
    {
        super(context);
        m_BackPanel = Utils.Layer.create(this);
        Drawables.setGradient(m_BackPanel, getButtonStartColor(), getButtonEndColor(), GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
        m_TextView = Utils.Label.create(this, title, 24, Color.WHITE, Font.Style.Regular, Gravity.CENTER);

        setOnClickListener(click);
    }

    public ButtonControl(Context context, String title, View.OnClickListener click)
    {
        this(context, title, Color.WHITE, click);
    }

    public ButtonControl(Context context, String title, View.OnClickListener click, int extraGutterX)
    {
        this(context, title, Color.WHITE, click);
        // Assigned after delegation, so it only takes effect in the next doLayout.
        m_ExtraGutterX = extraGutterX;
    }

    public ButtonControl(Context context, String title, View.OnClickListener click, int extraGutterX, Object data)
    {
        this(context, title, click, extraGutterX);
        this.data = data;
    }

    static public ButtonControl create(ViewGroup parent, String title, int titleColor, View.OnClickListener click)
    {
        ButtonControl liv = new ButtonControl(parent.getContext(), title, titleColor, click);
        parent.addView(liv);
        return liv;
    }

    static public ButtonControl create(ViewGroup parent, String title, View.OnClickListener click)
    {
        ButtonControl liv = new ButtonControl(parent.getContext(), title, click);
        parent.addView(liv);
        return liv;
    }

    public void setTitle(String title)
    {
        m_TextView.setText(title);
    }

    public void setTitle(Spanned title)
    {
        m_TextView.setText(title);
    }

    /**
     * Only the background changes: disabled is a flat grey fill with the same radius, and the
     * click listener stays attached, so clicks still fire.
     */
    public void setButtonEnabled(boolean enabled)
    {
        if(enabled)
        {
            Drawables.setGradient(m_BackPanel, getButtonStartColor(), getButtonEndColor(), GradientDrawable.Orientation.LEFT_RIGHT, m_BackPanelRadius);
        }
        else
        {
            Drawables.setRounded(m_BackPanel, 0xFF6A6A6A, m_BackPanelRadius,Drawables.Rounding.ALL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width offered by the parent is used as-is, while the height ignores the parent's
        // height spec.
        int contentW = MeasureSpec.getSize(widthMeasureSpec);
        int contentH = Screen.ddpY(m_ContentH);
        setMeasuredDimension(contentW, contentH);
    }

    @Override
    protected void doLayout(int contentW, int contentH)
    {
        int x = 0,y = 0,w = contentW,h = contentH;

        int xgx = Screen.ddpX(m_ExtraGutterX);
        // Math.max keeps widths at zero when the gutters exceed the width. For example, with 300
        // px offered and both gutters scaling to 20 px, the panel spans 20–280 and the label spans
        // 40–260.
        x += xgx; w = Math.max(w - (xgx * 2), 0);

        m_BackPanel.layout(x, y, x + w, y + h);

        int gx = Screen.ddpX(m_OuterGutterX);
        x += gx; w = Math.max(w - (gx * 2), 0);

        // A height spec of 0 is UNSPECIFIED, so the label takes its natural height, wrapped to at
        // most w.
        m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int tvh = m_TextView.getMeasuredHeight();
        // This is negative when the text is taller than the button, so the label overflows evenly
        // above and below.
        int ty = (h - tvh) / 2;
        m_TextView.layout(x, ty, x + w, ty + tvh);
    }

    protected int getButtonStartColor()
    {
        return 0xFF2996C7;
    }

    protected int getButtonEndColor()
    {
        return 0xFF0D87BF;
    }
}
