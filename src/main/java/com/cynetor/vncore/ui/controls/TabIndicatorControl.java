/*
 * Draws a filled triangle pointing down: its top edge spans the view's width and its tip sits at
 * the bottom center. doLayout rebuilds the path from the current size, and onDraw fills it with
 * the paint color.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;

import com.cynetor.vncore.ui.core.BaseView;

public class TabIndicatorControl extends BaseView {

    protected Path m_Path;
    protected Paint m_Paint;

    public static TabIndicatorControl create(ViewGroup parent, final int backColor) {
        TabIndicatorControl panel = new TabIndicatorControl(parent.getContext(), backColor);
        parent.addView(panel);
        return panel;
    }

    public TabIndicatorControl(Context context) {
        super(context);
        // Transparent view background, so only the triangle is painted.
        setBackgroundColor(0);

        m_Path = new Path();
        m_Paint = new Paint();
        m_Paint.setStyle(Paint.Style.FILL);
    }

    public TabIndicatorControl(Context context, final int backColor) {
        this(context);
        setBackColor(backColor);
    }

    public int getBackColor() {
        return m_Paint.getColor();
    }

    public void setBackColor(int value) {
        // This does not invalidate, so a new color appears on the next draw.
        m_Paint.setColor(value);
    }

    @Override
    protected void doLayout(final int contentWidth, final int contentHeight) {
        super.doLayout(contentWidth, contentHeight);

        // For a 40x20 view the points are (0,0), (20,20) and (40,0). Because the path is rebuilt
        // here, it tracks every size change.
        m_Path.reset();
        m_Path.moveTo(0, 0);
        m_Path.lineTo(contentWidth / 2f, contentHeight);
        m_Path.lineTo(contentWidth, 0);
        m_Path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(m_Path, m_Paint);
    }
}
