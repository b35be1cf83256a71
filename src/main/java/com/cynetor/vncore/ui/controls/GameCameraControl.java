/*
 * Draws a camera label: a black rectangle, then a rounded rectangle in an accent color, filled
 * when selected and outlined otherwise, then white bold text. Its size comes from the text width
 * and a text height scaled by Screen.ddpY, and the parent's measure specs are ignored. The drawing
 * rectangle is created only in onSizeChanged, so nothing is drawn until the view has a size.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;

public class GameCameraControl extends View {

    protected int m_Camera = -1;
    protected boolean m_Selected = false;

    private RectF m_Rect = null;
    private float m_Rounding;

    private Paint m_TextPaint;
    private Paint m_BackPaint;
    private Paint m_RectPaint;

    private int m_TextHeight = 18;
    private String m_Text;

    public GameCameraControl(Context context) {
        super(context);
        create();
    }

    public GameCameraControl(Context context, String text) {
        super(context);
        m_Text = text;
        create();
    }

    protected void create() {
        m_TextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_TextPaint.setColor(Color.WHITE);
        // Converts the default of 18 into pixels; create runs once per constructor, so the
        // conversion happens only once.
        m_TextHeight = Screen.ddpY(m_TextHeight);
        m_TextPaint.setTextSize(m_TextHeight);
        m_TextPaint.setTypeface(Font.create(Font.Style.Bold));

        m_BackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_BackPaint.setColor(Color.BLACK);
        m_RectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_RectPaint.setColor(0xFF0180B3);
        m_RectPaint.setStrokeWidth(Math.max(1, Screen.ddpY(2)));
        m_RectPaint.setStyle(Paint.Style.STROKE);

        // m_Camera starts at -1 and m_Selected at false, so both calls count as changes: the label
        // becomes Cam1 when no text was given, and the accent paint switches to fill.
        setCamera(1);
        setSelected(true);
    }

    public int getCamera() {
        return m_Camera;
    }

    public void setCamera(int camera) {
        if (m_Camera != camera) {
            m_Camera = camera;
            // The generated label is written only while m_Text is empty, so once text is set, here
            // or through the constructor, later camera numbers leave it unchanged.
            if( m_Text == null || m_Text.length() < 1 ) {
                m_Text = String.format("Cam%d", m_Camera);
            }
            invalidate();
        }
    }

    public boolean getSelected() {
        return m_Selected;
    }

    @Override
    public void setSelected(boolean selected) {
        if (m_Selected != selected) {
            m_Selected = selected;
            m_RectPaint.setStyle(m_Selected ? Paint.Style.FILL : Paint.Style.STROKE);
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = m_TextPaint.measureText(m_Text);
        // Gives half a text height of padding on each side and a height of 1.5 text heights; for
        // example, 18 px text that measures 40 px wide gives 58 × 27.
        int nWidth = (int)textWidth + m_TextHeight;
        int nHeight = m_TextHeight * 3 / 2;
        setMeasuredDimension(nWidth, nHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_Rect != null) {
            canvas.drawRect(m_Rect, m_BackPaint);
            canvas.drawRoundRect(m_Rect, m_Rounding, m_Rounding, m_RectPaint);
            canvas.drawText(m_Text, m_TextHeight/2, m_Rect.bottom - m_TextHeight/2, m_TextPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_Rect = new RectF(0, 0, w, h);
        m_Rounding = Math.max(w / 10, h / 10);
    }
}
