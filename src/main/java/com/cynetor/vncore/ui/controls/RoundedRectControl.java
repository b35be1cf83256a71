/*
 * Draws a rectangle with one radius on every corner, filled either with a solid color or with a
 * horizontal gradient, and with an optional stroked border. doLayout computes the rectangle inset
 * by half the border width. onDraw builds a rounded-rect path from it on each draw, fills the
 * path, and then strokes the border. The create factories construct the control, can attach a
 * click listener, and add it to the parent.
 */
package com.cynetor.vncore.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Screen;

public class RoundedRectControl extends BaseView {

    private RectF m_Rect;
    private Path m_Path;
    private Paint m_BackPaint;
    private Paint m_BorderPaint;
    private int m_Rounding;
    private int m_BackColor;
    private int m_BorderSize;
    private int m_BorderColor;

    /**
     * Nothing reads the -1 values; m_IsGradient alone decides whether onDraw installs a shader. No
     * method shown here sets it back to false, so a later setBackColor does not take the gradient
     * off.
     */
    private int m_GradientStartColor = -1;
    private int m_GradientEndColor = -1;
    private LinearGradient m_LinearGradient;

    private boolean m_IsGradient = false;

    public static RoundedRectControl create(ViewGroup parent) {
        RoundedRectControl panel = new RoundedRectControl(parent.getContext());
        parent.addView(panel);
        return panel;
    }

    public static RoundedRectControl create(ViewGroup parent, int radius, int backColor) {
        RoundedRectControl panel = new RoundedRectControl(parent.getContext(), radius, backColor);
        parent.addView(panel);
        return panel;
    }
    public static RoundedRectControl create(ViewGroup parent, int radius, int gradientStartBackColor, int gradientEndBackColor) {
        RoundedRectControl panel = new RoundedRectControl(parent.getContext(), radius, gradientStartBackColor, gradientEndBackColor);
        parent.addView(panel);
        return panel;
    }

    public static RoundedRectControl create(ViewGroup parent, int radius, int backColor, View.OnClickListener listener) {
        RoundedRectControl panel = new RoundedRectControl(parent.getContext(), radius, backColor);
        panel.setOnClickListener(listener);
        parent.addView(panel);
        return panel;
    }

    public static RoundedRectControl create(ViewGroup parent, int radius, int backColor, int borderSize, int borderColor) {
        RoundedRectControl panel = new RoundedRectControl(parent.getContext(), radius, backColor, borderSize, borderColor);
        parent.addView(panel);
        return panel;
    }

    /**
     * Transparent view background, so only the drawn shape is visible.
     */
    public RoundedRectControl(Context context) {
        super(context);
        setBackgroundColor(0);

        m_Rect = new RectF();
        m_Path = new Path();
        m_BackPaint = new Paint();
        m_BackPaint.setStyle(Paint.Style.FILL);
        m_BorderPaint = new Paint();
        m_BorderPaint.setStyle(Paint.Style.STROKE);
    }

    public RoundedRectControl(Context context, int rounding, int backColor) {
        this(context);
        setRounding(rounding);
        setBackColor(backColor);
    }
    public RoundedRectControl(Context context, int rounding, int gradientStartBackColor, int gradientEndBackColor) {
        this(context);
        setRounding(rounding);
        setGradientColors (gradientStartBackColor, gradientEndBackColor);
    }

    public RoundedRectControl(Context context, int rounding, int backColor, int borderSize, int borderColor) {
        this(context, rounding, backColor);
        setBorderSize(borderSize);
        setBorderColor(borderColor);
    }

    public int getBackColor() {
        return m_BackColor;
    }

    public void setBackColor(int value) {
        m_BackColor = value;
        m_BackPaint.setColor(m_BackColor);
        invalidate();
    }

    public void setGradientColors(int gradientStartBackColor, int gradientEndBackColor) {
        m_GradientStartColor = gradientStartBackColor;
        m_GradientEndColor = gradientEndBackColor;
        m_IsGradient = true;
    }

    public int getBorderColor() {
        return m_BorderColor;
    }

    public void setBorderColor(int value) {
        m_BorderColor = value;
        m_BorderPaint.setColor(m_BorderColor);
    }

    public int getRounding() {
        return m_Rounding;
    }

    public void setRounding(int value) {
        // This does not invalidate, so a new radius shows on the next draw.
        m_Rounding = value;
    }

    public int getBorderSize() {
        return m_BorderSize;
    }

    public void setBorderSize(int value) {
        m_BorderSize = value;
        m_BorderPaint.setStrokeWidth(Screen.ddpX(m_BorderSize));
    }

    @Override
    protected void doLayout(final int contentWidth, final int contentHeight) {
        // Same half-border inset as RoundedCornerControl, keeping a centered stroke inside the
        // view bounds.
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        int borderW = Screen.ddpX(m_BorderSize);
        x += borderW / 2;
        w = Math.max(w - borderW, 0);

        int borderH = Screen.ddpY(m_BorderSize);
        y += borderH / 2;
        h = Math.max(h - borderH, 0);

        m_Rect.set(x, y, x + w, y + h);
    }

    /**
     * The lint warning is suppressed because a new LinearGradient is allocated on every draw while
     * the gradient is on.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        int rounding = Screen.ddpX(m_Rounding);
        if(m_IsGradient) {
            // The gradient spans the full view width starting at x=0, not the inset rectangle, and
            // REPEAT tiles it past those ends.
            m_LinearGradient =
                    new LinearGradient(0, 0, getWidth(), 0, m_GradientStartColor, m_GradientEndColor, Shader.TileMode.REPEAT);
            m_BackPaint.setShader(m_LinearGradient);
        }
        m_Path.reset();
        m_Path.addRoundRect(m_Rect, rounding, rounding, Path.Direction.CCW);

        canvas.drawPath(m_Path, m_BackPaint);
        if (m_BorderSize > 0) {
            // Stroked after the fill so the border sits over the fill's edge; a border size of 0
            // draws none.
            canvas.drawRoundRect(m_Rect, rounding, rounding, m_BorderPaint);
        }
    }
}
