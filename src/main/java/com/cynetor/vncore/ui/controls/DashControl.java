/*
 * Draws a grid of filled rectangles tiled from the view's top-left corner, with separate
 * horizontal and vertical gaps between them. The size fields are read by onDraw on every pass,
 * while setDashColor writes the color both to its field and into the shared fill Paint. The create
 * helpers build the view from the parent's context and attach it to that parent.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class DashControl extends View {

    protected int m_DashColor;
    protected int m_DashWidth;
    protected int m_DashHeight;
    protected int m_GapWidth;
    protected int m_GapHeight;

    /**
     * Fill-style paint reused for every dash; setDashColor keeps its color in step with
     * m_DashColor.
     */
    protected Paint m_DashPaint;

    public DashControl(Context context) {
        super(context);
        m_DashPaint = new Paint();
        m_DashPaint.setStyle(Paint.Style.FILL);
    }

    public DashControl(Context context, int dashColor, int dashWidth, int dashHeight, int gapWidth, int gapHeight){
        this(context);
        this.setDashColor(dashColor);
        this.setDashWidth(dashWidth);
        this.setDashHeight(dashHeight);
        this.setGapWidth(gapWidth);
        this.setGapHeight(gapHeight);
    }

    /**
     * Square variant: one size serves as both dash width and dash height, and one gap applies in
     * both directions.
     */
    public static DashControl create( ViewGroup parent,
                                      int dashColor, int dashSize, int gapSize)
    {
        DashControl dashControl = new DashControl(parent.getContext(),
                dashColor, dashSize, dashSize, gapSize, gapSize);
        parent.addView(dashControl);
        return dashControl;
    }

    public static DashControl create( ViewGroup parent,
                                      int dashColor, int dashWidth, int dashHeight,
                                      int gapWidth, int gapHeight)
    {
        DashControl dashControl = new DashControl(parent.getContext(),
                                        dashColor, dashWidth, dashHeight, gapWidth, gapHeight);
        parent.addView(dashControl);
        return dashControl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int stepX = m_DashWidth + m_GapWidth;
        int stepY = m_DashHeight + m_GapHeight;
        // With a zero or negative step the loop counter would not move forward, so nothing is
        // drawn then. Example: dash width 10 and gap 5 in a 40-pixel-wide view put dashes at x =
        // 0, 15 and 30, and the last one ends at the right edge.
        if (stepX > 0 && stepY > 0) {
            for (int nX = 0; nX < getWidth(); nX += stepX) {
                for (int nY = 0; nY < getHeight(); nY += stepY) {
                    canvas.drawRect(nX, nY, nX + m_DashWidth, nY + m_DashHeight, m_DashPaint);
                }
            }
        }
    }

    public int getDashColor() {
        return m_DashColor;
    }

    public void setDashColor(int value) {
        m_DashPaint.setColor(m_DashColor = value);
    }

    public int getDashWidth() {
        return m_DashWidth;
    }

    public void setDashWidth(int value) {
        m_DashWidth = value;
    }

    public int getDashHeight() {
        return m_DashHeight;
    }

    public void setDashHeight(int value) {
        m_DashHeight = value;
    }

    public int getGapWidth() {
        return m_GapWidth;
    }

    public void setGapWidth(int gapWidth) {
        m_GapWidth = gapWidth;
    }

    public int getGapHeight() {
        return m_GapHeight;
    }

    public void setGapHeight(int gapHeight) {
        m_GapHeight = gapHeight;
    }
}
