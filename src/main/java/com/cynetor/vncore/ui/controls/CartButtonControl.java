/*
 * A rounded cart button that draws its background on itself, puts an icon at the left edge and the
 * title text at the right edge, and centres a progress bar over both. onMeasure sizes the width
 * from the children's natural sizes plus gutters and keeps the parent's height. update replaces
 * the title text, and getProgressBar hands the bar to callers.
 */
package com.cynetor.vncore.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.vncore.R;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

public class CartButtonControl extends BaseView {
    private ImageView iconView;
    private TextView titleView;
    private ProgressBar progressBar;

    private int space = Screen.ddpX(10);
    /**
     * Gutter as a fraction of a width: the parent's offered width in onMeasure, and this view's
     * own width in doLayout.
     */
    private double gutterXRatio = 0.05;

    public CartButtonControl(Context context, int backColor, int titleColor, int rounding, OnClickListener onClickListener) {
        super(context);
        setOnClickListener(onClickListener);
        Drawables.setRounded(this, backColor, rounding);

        iconView = Utils.Icon.create(this, R.drawable.food_and_drink_header_cart_icon);
        titleView = Utils.Label.create(this, "", 18, titleColor, Font.Style.Regular, Gravity.LEFT);
        progressBar = Utils.Progress.create(this, View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With 1000 px offered, the gutter is 50.
        int gutter = (int)(MeasureSpec.getSize(widthMeasureSpec) * gutterXRatio);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Fallback used only when a child is missing; for example, 100 high gives 165 wide.
        int width = (int)(height * 1.65);

        if(iconView != null && titleView != null) {
            // A spec of 0 on both axes is UNSPECIFIED, so each child reports its natural size.
            iconView.measure(0,0);
            titleView.measure(0,0);

            width = iconView.getMeasuredWidth() + titleView.getMeasuredWidth() + (gutter * 2) + space;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void doLayout(int w, int h) {
        int gutter = (int)(w * gutterXRatio);
        int x = gutter;
        int y;

        iconView.measure(0, 0);
        int childWidth = iconView.getMeasuredWidth();
        int childHeight = iconView.getMeasuredHeight();
        y = (h / 2) - (childHeight / 2) ;
        iconView.layout(x, y, x + childWidth, y + childHeight);

        titleView.measure(0,0);
        childWidth = titleView.getMeasuredWidth();
        childHeight = titleView.getMeasuredHeight();
        // The title is right-aligned, so whatever width is left over becomes the gap between icon
        // and title.
        x = w - gutter - childWidth;
        y = (h / 2) - (childHeight / 2) ;
        titleView.layout(x, y, x + childWidth, y + childHeight);

        if(progressBar != null) {
            progressBar.measure(0,0);
            childWidth = progressBar.getMeasuredWidth();
            childHeight = progressBar.getMeasuredHeight();
            // Centred over the whole button, on top of the icon and title.
            x = (w - childWidth) / 2;
            y = (h - childHeight) / 2;
            progressBar.layout(x, y, x + childWidth, y + childHeight);
        }
    }

    public void update(String title) {
        titleView.setText(title);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
