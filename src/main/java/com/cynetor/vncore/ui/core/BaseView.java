package com.cynetor.vncore.ui.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Encapsulates a basic layout.
 * Groups onLayout and onMeasure calls and all of that in a single place.
 */
public class BaseView extends ViewGroup implements UITouchEnabler {

    /**
     * Touch input is enabled by default.
     */
    private boolean enableUI = true;

    public BaseView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Here only the internal layout is invoked so that we do not cumulate with possible external ones.
        // Let the sub classes handle that by themselves.
        int contentWidth = r - l;
        int contentHeight = b - t;

        // Here we can just do the simple layout of the content. Subclasses will just need to rely on calibrations made on onMeasure call.
        doLayout(contentWidth, contentHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let measure everything normally as a basic.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The children are measured to the whole dimension of their parent this way. A higher view will adjust the size and positioning at its time.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Each child gets the same specs unchanged.
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void doLayout() {
        // This uses the current laid-out size, which is 0 before the first layout pass.
        doLayout(getWidth(), getHeight());
    }

    protected void doLayout(int contentWidth, int contentHeight) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, the event is reported as handled without being dispatched to children, so
        // touches are swallowed here.
        if (enableUI)
            return super.dispatchTouchEvent(event);
        else
            return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///////////////
    ///////////////
    /////////////// HELPER METHOD
    ///////////////
    ///////////////
    ///////////////////////////////////////////////////////////////////////////////

    public static BaseView create(ViewGroup parent) {
        BaseView view = new BaseView(parent.getContext());
        // The new view is attached to the parent at once. The other overloads set the color and
        // listener after it is attached.
        parent.addView(view);
        return view;
    }

    public static BaseView create(ViewGroup parent, int backColor) {
        BaseView view = create(parent);
        view.setBackgroundColor(backColor);
        return view;
    }

    public static BaseView create(ViewGroup parent, View.OnClickListener listener) {
        BaseView view = create(parent);
        view.setOnClickListener(listener);
        return view;
    }

    public static BaseView create(ViewGroup parent, int backColor, View.OnClickListener listener) {
        BaseView view = create(parent);
        view.setBackgroundColor(backColor);
        view.setOnClickListener(listener);
        return view;
    }


    ///////////////////////////////////////////////////////////////////////////////
    ///////////////
    /////////////// TOUCHABLE UI
    ///////////////
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * @return True if the UI is enabled and will handle touch and user input.
     */
    @Override
    public boolean uiEnableTouch() {
        return enableUI;
    }

    /**
     * Set the enabled state of the UI. False will block all the inputs and touches.
     *
     * @param value True to enable the ui and let it respond to finger touches.
     */
    @Override
    public void uiEnableTouch(boolean value) {
        this.enableUI = value;
    }
}
