package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A filled circle in the given colour, used as a badge behind a count. When laid out wider than
 * tall it becomes a pill: a rectangle whose ends are half circles.
 */
public class CircleControl extends View {

    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_Rect = new RectF();

    public CircleControl(Context context) {
        super(context);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(0);
    }

    public void setCircleColor(int color) {
        m_Paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m_Rect.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawRoundRect(m_Rect, radius, radius, m_Paint);
    }
}
