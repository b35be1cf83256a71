// Stand-in for the ZXing scanner UI's viewfinder: shows the camera stand-in's picture, dims it outside the framing
// rectangle and marks the rectangle with a border and a red scan line.
package com.google.zxing.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ui.camera.CameraManager;

/**
 * Paints the static picture from CameraManager.getFrame() itself under a fixed, unanimated red
 * line. The ZXing app's viewfinder only overlays a live camera preview, and it pulses its laser
 * and marks possible result points.
 */
public final class ViewfinderView extends View {
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager m_CameraManager;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        m_CameraManager = cameraManager;
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        Bitmap frame = CameraManager.getFrame();
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, w, h), m_Paint);
        Rect f = (m_CameraManager != null) ? m_CameraManager.getFramingRect() : null;
        if (f == null) return;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        Rect r = new Rect(f);
        r.offset(-loc[0], -loc[1]);
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(0x99000000);
        canvas.drawRect(0, 0, w, r.top, m_Paint);
        canvas.drawRect(0, r.top, r.left, r.bottom, m_Paint);
        canvas.drawRect(r.right, r.top, w, r.bottom, m_Paint);
        canvas.drawRect(0, r.bottom, w, h, m_Paint);
        m_Paint.setColor(0xFFFF3030);
        canvas.drawRect(r.left + 4, r.centerY() - 1, r.right - 4, r.centerY() + 2, m_Paint);
        m_Paint.setStyle(Paint.Style.STROKE);
        m_Paint.setStrokeWidth(3);
        m_Paint.setColor(0xFFFFFFFF);
        canvas.drawRect(r, m_Paint);
    }
}
