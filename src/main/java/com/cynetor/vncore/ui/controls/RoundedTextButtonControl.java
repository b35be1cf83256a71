/*
 * A button made of a RoundedRectControl that fills the whole view, with a centered label above it.
 * The click listener is set on this container, so taps anywhere in its bounds reach it. The height
 * is fixed at m_ContentH scaled by Screen.ddpY, and the width takes the size offered by the
 * parent.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class RoundedTextButtonControl extends BaseView {

    protected TextView m_TextView;
    protected RoundedRectControl m_BackPanel;

    /**
     * Read during construction and layout, so changing them after construction affects only later
     * layouts.
     */
    protected int m_BackPanelRadius = 5;
    protected int m_OuterGutterX = 10;
    protected int m_InnerGutterX = 15;

    public int m_ContentH = 60;

    public RoundedTextButtonControl(Context context, String title,
                                    int textSize, int textColor, int backColor,
                                    View.OnClickListener clickListener) {
        super(context);
        // The back panel is added before the label, so the label is drawn on top of it.
        m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, backColor);
        m_TextView = Utils.Label.create(this, title, textSize, textColor,
                Font.Style.Book,
                Gravity.CENTER);
        setOnClickListener(clickListener);
    }

    public void setTitle(String title) {
        m_TextView.setText(title);
    }

    public void setTitle(Spanned title) {
        m_TextView.setText(title);
    }

    public void setBackColor(int color) {
        m_BackPanel.setBackColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the button always has the same height whatever its parent
        // asks for.
        int contentHeight = Screen.ddpY(m_ContentH);

        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(final int contentWidth, final int contentHeight) {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        m_BackPanel.layout(x, y, x + w, y + h);

        int outterGutterX = Screen.ddpX(m_OuterGutterX);
        // The label box is narrowed by the outer gutter on both sides. If the gutter scales to
        // 20px and the width is 300, the label gets x=20 and w=260.
        x += outterGutterX; w = Math.max(w - outterGutterX*2, 0);
        // A spec of 0 is UNSPECIFIED, so the label measures its natural height for the given width
        // limit.
        m_TextView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int titleH = m_TextView.getMeasuredHeight();
        // Centered vertically; the label keeps the full narrowed width, and Gravity.CENTER centers
        // its text horizontally.
        int titleY = (h - titleH) / 2;

        m_TextView.layout(x, titleY, x + w, titleY + titleH);
    }
}
