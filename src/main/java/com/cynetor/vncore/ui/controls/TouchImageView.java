package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that pinch-zooms (between the min and max zoom, 1 = the fitted image) and pans with
 * one finger. The image is first fitted as the scale type says (FIT_START: top left, otherwise
 * centred); when zoomed it never pans past its edges. The view state is the zoom and the point of
 * the image, as a fraction of its width and height, shown at the view centre.
 */
public class TouchImageView extends ImageView {

    private final Matrix m_Matrix = new Matrix();
    private ScaleType m_FitType = ScaleType.FIT_CENTER;
    private float m_MinZoom = 1;
    private float m_MaxZoom = 3;
    private float m_Zoom = 1;
    private float m_FocusX = 0.5f;
    private float m_FocusY = 0.5f;
    private float m_LastX;
    private float m_LastY;
    private int m_PointerId = -1;
    private final ScaleGestureDetector m_ScaleDetector;

    public TouchImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(m_Zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The drawing always uses the matrix; the given type only decides how zoom 1 is fitted.
        if (scaleType != ScaleType.MATRIX && m_Matrix != null) {
            m_FitType = scaleType;
            updateMatrix();
        }
    }

    public void setMinZoom(float minZoom) {
        m_MinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        m_MaxZoom = maxZoom;
    }

    public boolean isZoomed() {
        return m_Zoom > 1;
    }

    /**
     * Zooms to scale (clamped to the min and max zoom) with the point at focusX, focusY (fractions
     * of the image) in the view centre, as far as the image edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY) {
        m_Zoom = Math.max(m_MinZoom, Math.min(m_MaxZoom, scale));
        m_FocusX = focusX;
        m_FocusY = focusY;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (m_Matrix != null)
            updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private float baseScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
            return 0;
        return Math.min((float)getWidth() / drawable.getIntrinsicWidth(), (float)getHeight() / drawable.getIntrinsicHeight());
    }

    /**
     * Places the image on one axis: a side smaller than the view is aligned by the fit type, a
     * larger one is centred on the focus and kept within the view. Returns the offset.
     */
    private float offset(float viewSize, float imageSize, float focus) {
        if (imageSize <= viewSize) {
            if (m_FitType == ScaleType.FIT_START) return 0;
            if (m_FitType == ScaleType.FIT_END) return viewSize - imageSize;
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(0, viewSize / 2 - focus * imageSize));
    }

    private void updateMatrix() {
        float base = baseScale();
        if (base == 0)
            return;
        Drawable drawable = getDrawable();
        float scale = base * m_Zoom;
        float imageW = drawable.getIntrinsicWidth() * scale;
        float imageH = drawable.getIntrinsicHeight() * scale;
        float tx = offset(getWidth(), imageW, m_FocusX);
        float ty = offset(getHeight(), imageH, m_FocusY);
        // Keep the focus at what is really shown, so a pan against an edge does not build up.
        m_FocusX = (getWidth() / 2f - tx) / imageW;
        m_FocusY = (getHeight() / 2f - ty) / imageH;
        m_Matrix.setScale(scale, scale);
        m_Matrix.postTranslate(tx, ty);
        setImageMatrix(m_Matrix);
        invalidate();
    }

    /**
     * Changes the zoom keeping the image point under the view point x, y where it is.
     */
    private void zoomAround(float zoom, float x, float y) {
        float base = baseScale();
        if (base == 0)
            return;
        Drawable drawable = getDrawable();
        float oldW = drawable.getIntrinsicWidth() * base * m_Zoom, oldH = drawable.getIntrinsicHeight() * base * m_Zoom;
        float imageX = (x - offset(getWidth(), oldW, m_FocusX)) / oldW;
        float imageY = (y - offset(getHeight(), oldH, m_FocusY)) / oldH;
        m_Zoom = Math.max(m_MinZoom, Math.min(m_MaxZoom, zoom));
        float newW = drawable.getIntrinsicWidth() * base * m_Zoom, newH = drawable.getIntrinsicHeight() * base * m_Zoom;
        m_FocusX = (getWidth() / 2f - (x - imageX * newW)) / newW;
        m_FocusY = (getHeight() / 2f - (y - imageY * newH)) / newH;
        updateMatrix();
    }

    private void panBy(float dx, float dy) {
        float base = baseScale();
        if (base == 0)
            return;
        Drawable drawable = getDrawable();
        m_FocusX -= dx / (drawable.getIntrinsicWidth() * base * m_Zoom);
        m_FocusY -= dy / (drawable.getIntrinsicHeight() * base * m_Zoom);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_ScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_PointerId = event.getPointerId(0);
                m_LastX = event.getX();
                m_LastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Another finger came or went: follow the first one still down from its current spot.
                int keep = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
                m_PointerId = event.getPointerId(keep);
                m_LastX = event.getX(keep);
                m_LastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(m_PointerId);
                if (index >= 0) {
                    if (!m_ScaleDetector.isInProgress())
                        panBy(event.getX(index) - m_LastX, event.getY(index) - m_LastY);
                    m_LastX = event.getX(index);
                    m_LastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_PointerId = -1;
                break;
        }
        return true;
    }
}
