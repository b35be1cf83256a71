/*
 * Fills, and can also stroke, a rectangle whose corners are rounded one by one according to a
 * Rounding bit set. rebuild computes a rectangle inset by half the border width and, when only
 * some corners are rounded, a path made of quarter arcs and straight lines. onDraw uses a plain
 * rect for no rounding, drawRoundRect for all four corners, and the path for anything in between.
 * rebuild runs on every layout and whenever the rounding or the corners change, so the shape
 * follows the current size. The color, border and gradient setters only update paints or fields.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Screen;

public class RoundedCornerControl extends BaseView {

    /**
     * Single-bit flags combined with OR, for example LEFT = 1|8 = 9 and ALL = 1|2|4|8 = 15. A
     * value is tested with bitwise AND in rebuild.
     */
    public static class Rounding {
        public static int NONE = 0;

        public static int TOP_LEFT = 1;
        public static int TOP_RIGHT = 2;
        public static int BOTTOM_RIGHT = 4;
        public static int BOTTOM_LEFT = 8;

        public static int LEFT = TOP_LEFT | BOTTOM_LEFT;
        public static int RIGHT = TOP_RIGHT | BOTTOM_RIGHT;
        public static int TOP = TOP_LEFT | TOP_RIGHT;
        public static int BOTTOM = BOTTOM_LEFT | BOTTOM_RIGHT;

        public static int ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT | BOTTOM_LEFT;
    }

    protected Path m_Path;
    protected RectF m_Rect;
    protected Paint m_BackPaint;
    /**
     * Zero means "no gradient": rebuild installs a shader only when both colors are non-zero, and
     * setGradientColors takes effect only on the next rebuild.
     */
    protected int m_GradientColorStart = 0;
    protected int m_GradientColorEnd = 0;
    protected Paint m_BorderPaint;

    /**
     * The corner radius, passed through Screen.ddpX before use. m_Corners holds the Rounding flags
     * that say which corners use it.
     */
    protected int m_Rounding;
    protected int m_BorderSize;
    protected int m_Corners;

    public static RoundedCornerControl create(ViewGroup parent) {
        RoundedCornerControl panel = new RoundedCornerControl(parent.getContext());
        parent.addView(panel);
        return panel;
    }

    public static RoundedCornerControl create(ViewGroup parent, int rounding) {
        RoundedCornerControl panel = new RoundedCornerControl(parent.getContext(), rounding);
        parent.addView(panel);
        return panel;
    }

    public static RoundedCornerControl create(ViewGroup parent, int rounding, int backColor) {
        RoundedCornerControl panel = new RoundedCornerControl(parent.getContext(), rounding, backColor);
        parent.addView(panel);
        return panel;
    }

    public static RoundedCornerControl create(ViewGroup parent, int rounding, int backColor, int borderSize, int borderColor) {
        RoundedCornerControl panel = new RoundedCornerControl(parent.getContext(), rounding, backColor, borderSize, borderColor);
        parent.addView(panel);
        return panel;
    }

    /**
     * Transparent view background, so only the painted shape shows. Corners default to ALL, so a
     * caller that only sets a rounding gets a normal rounded rectangle.
     */
    public RoundedCornerControl(Context context) {
        super(context);
        setBackgroundColor(0);

        m_Path = new Path();
        m_Rect = new RectF();

        m_BackPaint = new Paint();
        m_BackPaint.setStyle(Paint.Style.FILL);

        m_BorderPaint = new Paint();
        m_BorderPaint.setStyle(Paint.Style.STROKE);

        m_Corners = Rounding.ALL;
    }

    public RoundedCornerControl(Context context, int rounding) {
        this(context);
        setRounding(rounding);
    }

    public RoundedCornerControl(Context context, int rounding, int backColor) {
        this(context, rounding);
        setBackColor(backColor);
    }

    public RoundedCornerControl(Context context, int rounding, int backColor, int borderSize, int borderColor) {
        this(context, rounding, backColor);
        setBorderSize(borderSize);
        setBorderColor(borderColor);
    }

    public int getBackColor() {
        return m_BackPaint.getColor();
    }

    public void setBackColor(int value) {
        m_BackPaint.setColor(value);
        invalidate();
    }

    public void setGradientColors(int colorStart, int colorEnd) {
        m_GradientColorStart = colorStart;
        m_GradientColorEnd = colorEnd;
    }

    public int getBorderColor() {
        return m_BorderPaint.getColor();
    }

    /**
     * Border color and size only update the paint. The inset rectangle that depends on the border
     * size is recomputed on the next rebuild, which doLayout triggers.
     */
    public void setBorderColor(int value) {
        m_BorderPaint.setColor(value);
    }

    public int getRounding() {
        return m_Rounding;
    }

    /**
     * Rebuilds only on a change, which avoids redoing path work when the same value is set again.
     */
    public void setRounding(int value) {
        if (m_Rounding != value) {
            m_Rounding = value;
            rebuild();
        }
    }

    public int getBorderSize() {
        return m_BorderSize;
    }

    public void setBorderSize(int value) {
        m_BorderSize = value;
        m_BorderPaint.setStrokeWidth(Screen.ddpX(m_BorderSize));
    }

    public int getCorners() {
        return m_Corners;
    }

    public void setCorners(int value) {
        if (m_Corners != value) {
            m_Corners = value;
            rebuild();
        }
    }

    public void rebuild() {
        int x = 0, y = 0;
        int w = getWidth(), h = getHeight();
        // arcTo takes the bounding oval of the arc, so the box is twice the radius in each
        // direction.
        final int arcW = Screen.ddpX(m_Rounding) * 2;
        final int arcH = Screen.ddpX(m_Rounding) * 2;

        int borderW = Screen.ddpX(m_BorderSize);
        // Insetting by half the stroke width keeps a stroke centered on the edge inside the view.
        // If borderW is 4px, x becomes 2 and w shrinks by 4.
        x += borderW / 2;
        w = Math.max(w - borderW, 0);

        int borderH = Screen.ddpY(m_BorderSize);
        y += borderH / 2;
        h = Math.max(h - borderH, 0);

        if(m_GradientColorStart != 0 && m_GradientColorEnd != 0) {
            // The gradient runs horizontally across the inset width and is clamped at both ends.
            m_BackPaint.setShader(new LinearGradient(0, 0, w, 0, m_GradientColorStart, m_GradientColorEnd, Shader.TileMode.CLAMP));
        }
        m_Rect.set(x, y, x + w, y + h);

        m_Path.reset();

        // These cases are drawn without the path, and onDraw tests the same condition, so the path
        // is left empty for them.
        if (m_Rounding == 0 || m_Corners == Rounding.ALL || m_Corners == Rounding.NONE) {
            return;
        }

        // The outline runs clockwise: top-left, top-right, bottom-right, bottom-left. Each rounded
        // corner adds a 90-degree arc, and arcTo joins it to the previous point with a line. With
        // corners LEFT (9) the path is: an arc at top-left, a line to the top-right, a line to the
        // bottom-right, an arc at bottom-left, then close.
        if ((m_Corners & Rounding.TOP_LEFT) != 0) {
            m_Path.arcTo(new RectF(x, y, x + arcW, y + arcH), 180, 90);
        } else {
            m_Path.moveTo(x, y);
        }

        if ((m_Corners & Rounding.TOP_RIGHT) != 0) {
            m_Path.arcTo(new RectF(x + w - arcW, y, x + w, y + arcH), 270, 90);
        } else {
            m_Path.lineTo(x + w, y);
        }

        if ((m_Corners & Rounding.BOTTOM_RIGHT) != 0) {
            m_Path.arcTo(new RectF(x + w - arcW, y + h - arcH, x + w, y + h), 0, 90);
        } else {
            m_Path.lineTo(x + w, y + h);
        }

        if ((m_Corners & Rounding.BOTTOM_LEFT) != 0) {
            m_Path.arcTo(new RectF(x, y + h - arcH, x + arcW, y + h), 90, 90);
        } else {
            m_Path.lineTo(x, y + h);
        }

        m_Path.close();
    }

    @Override
    protected void doLayout(final int contentWidth, final int contentHeight) {
        rebuild();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The same scaled radius is used for both the x and y radii of drawRoundRect, which
        // matches the circular arcs in the path.
        int rounding = Screen.ddpX(m_Rounding);

        if (m_Rounding == 0 || m_Corners == Rounding.ALL || m_Corners == Rounding.NONE) {
            if (m_Rounding == 0 || m_Corners == Rounding.NONE) {
                canvas.drawRect(m_Rect, m_BackPaint);
            } else {
                canvas.drawRoundRect(m_Rect, rounding, rounding, m_BackPaint);
            }
        } else {
            canvas.drawPath(m_Path, m_BackPaint);
        }

        // The border is drawn after the fill, with the same shape choice, so it sits over the
        // fill's edge; a size of 0 skips it.
        if (m_BorderSize > 0) {
            if (m_Rounding == 0 || m_Corners == Rounding.ALL || m_Corners == Rounding.NONE) {
                if (m_Rounding == 0 || m_Corners == Rounding.NONE) {
                    canvas.drawRect(m_Rect, m_BorderPaint);
                } else {
                    canvas.drawRoundRect(m_Rect, rounding, rounding, m_BorderPaint);
                }
            } else {
                canvas.drawPath(m_Path, m_BorderPaint);
            }
        }
    }
}
