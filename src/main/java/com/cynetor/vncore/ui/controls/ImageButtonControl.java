/*
 * Wraps one ImageView and switches its image resource between a normal and a disabled id according
 * to the view's enabled state. Every constructor and create helper that takes ids goes through
 * init, which stores the ids, applies the current image and optionally attaches a click listener.
 * setEnabled updates both this view and the image, then reapplies the choice. Measuring passes the
 * parent's specs straight to the image, while layout centers the image at its own size.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Utils;

/**
 * <code>ImageButtonControl</code> Wrapper for ImageView with normal and disabled states
 */
public class ImageButtonControl extends BaseView {

    public ImageView m_ImageView = null;
    /**
     * Id last passed to the image by updateImageView; it starts at 0, so the first non-zero choice
     * is always applied.
     */
    public int m_CurrentImageId = 0;
    public int m_NormalImageId = 0;
    public int m_DisabledImageId = 0;

    public ImageButtonControl(Context context) {
        super(context);
        m_ImageView = Utils.Icon.create(this);
    }

    public ImageButtonControl(Context context, int normal) {
        this(context);
        init(normal, normal);
    }

    public ImageButtonControl(Context context, int normal, int disabled) {
        this(context);
        init(normal, disabled);
    }

    public ImageButtonControl(Context context, int normal, View.OnClickListener onClickListener) {
        this(context);
        init(normal, normal, onClickListener);
    }

    public ImageButtonControl(Context context, int normal, int disabled, View.OnClickListener onClickListener) {
        this(context);
        init(normal, disabled, onClickListener);
    }

    public static ImageButtonControl create(ViewGroup parent)
    {
        ImageButtonControl control = new ImageButtonControl(parent.getContext());
        parent.addView(control);
        return control;
    }

    public static ImageButtonControl create(ViewGroup parent, int normal)
    {
        ImageButtonControl control = new ImageButtonControl(parent.getContext(), normal);
        parent.addView(control);
        return control;
    }

    public static ImageButtonControl create(ViewGroup parent, int normal, int disabled)
    {
        ImageButtonControl control = new ImageButtonControl(parent.getContext(), normal, disabled);
        parent.addView(control);
        return control;
    }

    public static ImageButtonControl create(ViewGroup parent, int normal, View.OnClickListener onClickListener)
    {
        ImageButtonControl control = new ImageButtonControl(parent.getContext(), normal, onClickListener);
        parent.addView(control);
        return control;
    }

    public static ImageButtonControl create(ViewGroup parent, int normal, int disabled, View.OnClickListener onClickListener)
    {
        ImageButtonControl control = new ImageButtonControl(parent.getContext(), normal, disabled, onClickListener);
        parent.addView(control);
        return control;
    }

    public void init(int normal) {
        init(normal, normal, null);
    }

    public void init(int normal, View.OnClickListener onClickListener) {
        init(normal, normal, onClickListener);
    }

    public void init(int normal, int disabled) {
        init(normal, disabled, null);
    }

    public void init(int normal, int disabled, View.OnClickListener onClickListener) {
        m_NormalImageId = normal;
        m_DisabledImageId = disabled;
        this.updateImageView();
        // A null listener leaves any listener already set on this view in place.
        if (onClickListener != null) {
            this.setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        m_ImageView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(m_ImageView.getMeasuredWidth(), m_ImageView.getMeasuredHeight());
    }

    @Override
    protected void doLayout(int width, int height) {
        m_ImageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // measure at the image's own size
        int viewWidth = m_ImageView.getMeasuredWidth();
        int viewHeight = m_ImageView.getMeasuredHeight();
        // Centers the image: a width of 100 with a 60-pixel image gives x = 20. A larger image
        // gets a negative offset and overflows equally on both sides.
        int viewX = (width - viewWidth) / 2;
        int viewY = (height - viewHeight) / 2;
        m_ImageView.layout(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Calls super first so that isEnabled() already reports the new state when updateImageView
        // runs.
        super.setEnabled(enabled);
        m_ImageView.setEnabled(enabled);
        this.updateImageView();
    }

    protected void updateImageView() {
        int primaryImageId = this.isEnabled() ? m_NormalImageId : m_DisabledImageId;
        int secondaryImageId = this.isEnabled() ? m_DisabledImageId : m_NormalImageId;
        // Falls back to the other state's id when this state has none; for example, normal N with
        // disabled 0 shows N while disabled too.
        if (primaryImageId == 0) {
            primaryImageId = secondaryImageId;
        }
        // Skips re-setting an image that is already shown; when both ids are zero, nothing is ever
        // set.
        if( m_CurrentImageId != primaryImageId) {
            m_CurrentImageId = primaryImageId;
            m_ImageView.setImageResource(primaryImageId);
        }
    }

    /**
     * Sets the image directly without touching the stored ids or m_CurrentImageId, so the next
     * state change replaces it only if the chosen id differs from the last one updateImageView
     * applied.
     */
    public void setImageResource(int id){
        m_ImageView.setImageResource(id);
    }
}
