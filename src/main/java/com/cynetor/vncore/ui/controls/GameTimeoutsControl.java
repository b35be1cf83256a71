/*
 * Shows a row of equal rectangles, one per timeout: used ones first from the left in a grey color,
 * then the remaining ones in a brighter color. Counts, sizes and colors are plain fields that
 * onMeasure and onDraw read, and the sizes default to values scaled through Screen.ddpX and ddpY.
 * The remaining-count accessors are derived from the total and the used count, clamped to the
 * range 0 to total.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.vncore.utils.Screen;

public class GameTimeoutsControl extends View {

    protected int m_BackgroundColor;
    protected int m_UsedTimeoutColor;
    protected int m_RemainTimeoutColor;
    protected int m_TimeoutWidth;
    protected int m_TimeoutHeight;
    protected int m_InnerGutterX;

    protected int m_TimeoutsCount;
    protected int m_UsedTimeoutsCount;

    protected Paint m_TimeoutPaint;

    public GameTimeoutsControl(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        m_UsedTimeoutColor = 0xFF555555;
        m_RemainTimeoutColor = 0xFFCBD215;
        m_TimeoutWidth = Screen.ddpX(15);
        m_TimeoutHeight = Screen.ddpY(5);
        m_InnerGutterX = Screen.ddpX(3);
        m_TimeoutsCount = 3;
        m_UsedTimeoutsCount = 0;

        m_TimeoutPaint = new Paint();
    }

    public static GameTimeoutsControl create(ViewGroup parent)
    {
        GameTimeoutsControl control = new GameTimeoutsControl(parent.getContext());
        parent.addView(control);
        return control;
    }

    public int getUsedTimeoutColor() {
        return m_UsedTimeoutColor;
    }

    public void setUsedTimeoutColor(int value) {
        m_UsedTimeoutColor = value;
    }

    public int getRemainTimeoutColor() {
        return m_RemainTimeoutColor;
    }

    public void setRemainTimeoutColor(int value) {
        m_RemainTimeoutColor = value;
    }

    public int getInnerGutterX() {
        return m_InnerGutterX;
    }

    public void setInnerGutterX(int value) {
        m_InnerGutterX = value;
    }

    public int getTimeoutWidth() {
        return m_TimeoutWidth;
    }

    public void setTimeoutWidth(int value) {
        m_TimeoutWidth = value;
    }

    public int getTimeoutHeight() {
        return m_TimeoutHeight;
    }

    public void setTimeoutHeight(int value) {
        m_TimeoutHeight = value;
    }

    public int getTimeoutsCount() {
        return m_TimeoutsCount;
    }

    public void setTimeoutsCount(int value) {
        m_TimeoutsCount = value;
    }

    public int getUsedTimeoutsCount() {
        return m_UsedTimeoutsCount;
    }

    public void setUsedTimeoutsCount(int value) {
        m_UsedTimeoutsCount = value;
    }

    /**
     * Clamps the result into 0..total; for example, a total of 3 with 5 used gives 0 rather than
     * -2.
     */
    public int getRemainTimeoutsCount() {
        int nCount = m_TimeoutsCount - m_UsedTimeoutsCount;
        nCount = Math.max(nCount, 0);
        nCount = Math.min(nCount, m_TimeoutsCount);
        return nCount;
    }

    /**
     * Stores the complement as the used count, clamped the same way: with a total of 3, remaining
     * 1 sets used to 2, and remaining 7 sets used to 0.
     */
    public void setRemainTimeoutsCount(int value) {
        m_UsedTimeoutsCount = m_TimeoutsCount - value;
        m_UsedTimeoutsCount = Math.max(m_UsedTimeoutsCount, 0);
        m_UsedTimeoutsCount = Math.min(m_UsedTimeoutsCount, m_TimeoutsCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gutters sit only between rectangles, so widths of 15, a gutter of 3 and three timeouts
        // give 45 + 6 = 51 pixels. The parent's specs are ignored.
        int nWidth = m_TimeoutWidth * m_TimeoutsCount
                + Math.max(m_TimeoutsCount - 1, 0) * m_InnerGutterX;
        setMeasuredDimension(nWidth, m_TimeoutHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int nLeft = 0;
        // Centers the row vertically when the view is taller than one rectangle.
        int nTop = (getHeight() - m_TimeoutHeight) / 2;

        for (int nIndex = 0; nIndex < m_TimeoutsCount; nIndex++)
        {
            // Indices below the used count take the used color, so used timeouts fill from the
            // left.
            boolean bIsUsedTimeout = nIndex < m_UsedTimeoutsCount;
            int nTimeoutColor = bIsUsedTimeout ? m_UsedTimeoutColor
                    : m_RemainTimeoutColor;
            m_TimeoutPaint.setColor(nTimeoutColor);
            canvas.drawRect(nLeft, nTop, nLeft + m_TimeoutWidth, nTop + m_TimeoutHeight, m_TimeoutPaint);
            nLeft += m_TimeoutWidth + m_InnerGutterX;
        }
    }
}
