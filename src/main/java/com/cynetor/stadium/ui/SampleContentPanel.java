/*
 * Placeholder content panel: a header bar made from the panel name, above a vertical scroll view.
 * The scroll view holds one label that repeats "<name> content goes here; " one hundred times.
 * doLayout puts the header bar at the top and fits the scroll view into the remaining area, inset
 * by the outer gutters.
 */
package com.cynetor.stadium.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

/**
 * Class representing content panel.
 */
public class SampleContentPanel extends ContentPanel {

    // CONSTS {{
    protected static final int m_OuterGutterX = 10;
    protected static final int m_OuterGutterY = 10;

    protected static final int m_MenuButtonSize = 50;
    // }} CONSTS

    // Content
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;

    // CONSTRUCTORS {{
    public SampleContentPanel(Context context) {
        // Uses the name "Unknown", which is passed to HeaderBar.create and repeated in the label
        // text.
        this(context, "Unknown");
    }

    public SampleContentPanel(Context context, String name) {
        super(context);

        m_HeaderBar = HeaderBar.create(this, name);

        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        // The gutters are applied twice: here as padding inside the scrolled layout, and in
        // doLayout as insets around the scroll view. Text therefore sits two gutters in from each
        // side.
        m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);

        addView(m_ContentScrollView);

        String contentText = "";
        for (int i = 0; i < 100; i++) {
            contentText = contentText + name + " content goes here; ";
        }

        Utils.Label.create(m_ContentLayoutView, contentText, 16,
                0xFF5A5A5A, Font.Style.Regular, true);
    }
    // }} CONSTRUCTORS

    // INSTANCE METHODS {{

    // ContentPanel
    @Override
    protected void doLayout(int width, int height) {
        // The header bar spans the full width at the top, and its height is m_ContentHeight
        // converted with Screen.ddpY. The scroll view gets the rest minus one gutter on each side,
        // clamped at zero. For example, if ddpX(10) is 20, a width of 300 becomes 260 starting at
        // left 20, and any width below 40 becomes 0.
        int top = 0;
        int left = 0;

        // Header Bar
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(left, top, left + width, top + headerBarHeight);

        // Update--
        top = top + headerBarHeight;
        height = Math.max(height - headerBarHeight, 0);

        // Content ScrollView
        left = left + Screen.ddpX(m_OuterGutterX);
        width = Math.max(width - Screen.ddpX(m_OuterGutterX) * 2, 0);
        top = top + Screen.ddpY(m_OuterGutterY);
        height = Math.max(height - Screen.ddpY(m_OuterGutterY) * 2, 0);
        m_ContentScrollView.layout(left, top, left + width, top + height);
        // A height spec of 0 is UNSPECIFIED, so the layout measures its full text height at the
        // exact width. It is then laid out at that height inside the scroll view, which is what
        // lets the text scroll beyond the visible area.
        m_ContentLayoutView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, width, m_ContentLayoutView.getMeasuredHeight());
    }
    // }} INSTANCE METHODS
};
