/*
 * Extends a command widget with a quantity label and an inner icon placed to the left of its right
 * icon, showing how many active orders Stadium holds. activate registers a Stadium listener and
 * counts at once, and deactivate unregisters it, so the count follows order changes only between
 * the two calls. checkOrdersCount reads today's orders or all orders and then calls
 * updateOrdersCount. That method sets the label text and visibility, republishes the count as
 * "today_open_orders_count" metadata through applyMetaData, and lays the widget out again. Options
 * can collapse the whole widget, or just the label and left icon, when the count is empty.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;

import com.cynetor.vncore.data.stadium.Order;
import com.cynetor.vncore.data.stadium.Stadium;
import com.cynetor.vncore.utils.Screen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CommandOrdersWidget extends Widget.CommandWidget {
    private TextWidget quantityLabel;
    protected ImageWidget rightInnerIcon;

    private boolean todayOnly;
    private boolean showWidgetOnEmptyQuantity = true;
    private boolean showIconOnEmptyQuantity = true;

    /**
     * -1 means not counted yet, and onMeasure treats it like zero orders.
     */
    private int ordersCount = -1;
    private boolean mHaveInnerIcon = false;

    private Stadium.Listener stListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {
            checkOrdersCount();
        }
    };

    public CommandOrdersWidget(Context context) {
        super(context);
        quantityLabel = new TextWidget(context);
        rightInnerIcon = new ImageWidget(context);

        addView(rightInnerIcon);
        addView(quantityLabel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An empty count with this option off measures to zero size, which hides the widget
        // without changing its visibility.
        if (ordersCount <= 0 && !showWidgetOnEmptyQuantity) {
            setMeasuredDimension(0, 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    @Override
    protected void layoutInFrame(int x, int y, int w, int h) {
        super.layoutInFrame(x, y, w, h);

        quantityLabel.measure(0, 0);

        int qLabelW = quantityLabel.getMeasuredWidth();
        int qLabelH = quantityLabel.getMeasuredHeight();

        rightInnerIcon.measure(0, 0);

        int riiW = rightInnerIcon.getMeasuredWidth();
        int riiH = rightInnerIcon.getMeasuredHeight();

        // The inner icon sits 10 scaled units left of the right icon, and the label is centred
        // horizontally over the inner icon.
        int riiX =  rightIconView.getLeft() - riiW - Screen.ddpX(10);
        int riiY = (h - riiH) / 2;

        int qLabelX = riiX + (riiW - qLabelW) / 2;

        // With no inner icon the label takes that spot instead; for example, a right icon left
        // edge of 300 and a label width of 20 give qLabelX=270 and riiX=250.
        if (!mHaveInnerIcon) {
            qLabelX = rightIconView.getLeft() - qLabelW - Screen.ddpX(10);
            riiX = qLabelX - qLabelW;
        }

        int qLabelY = riiY + (riiH - qLabelH) / 2;

        quantityLabel.layout(qLabelX, qLabelY, qLabelX + qLabelW, qLabelY + qLabelH);
        rightInnerIcon.layout(riiX, riiY, riiX + riiW, riiY + riiH);
    }

    @Override
    public void setData(JSONObject content, String env_base_url, double widgetBaseWidth,
                        double widgetBaseHeight, ActionListener listener) {
        super.setData(content, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        JSONObject quantity = content.optJSONObject("quantity");

        quantityLabel.setData(quantity, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        quantityLabel.update();

        JSONObject rightInnerIcon = content.optJSONObject("right-inner-icon");

        // A missing "right-inner-icon" object only changes the layout, and the null object is
        // still handed to the icon's setData.
        mHaveInnerIcon = rightInnerIcon != null;

        this.rightInnerIcon.setData(rightInnerIcon, env_base_url, widgetBaseWidth, widgetBaseHeight, listener);
        this.rightInnerIcon.update();

        JSONObject options = content.optJSONObject("options");
        if (options != null) {
            todayOnly = options.optBoolean("today_only");
            // optBoolean gives false for a missing key, so once an "options" object exists, any
            // flag it leaves out turns off the default true.
            showWidgetOnEmptyQuantity = options.optBoolean("show_widget_on_empty_quantity");
            showIconOnEmptyQuantity = options.optBoolean("show_icon_on_empty_quantity");
        }

        rightIconView.update();
    }

    @Override
    public void applyMetaData(Map<String, Object> metaData) {
        // The count goes into the map before the parent and the children read it, and it is "-1"
        // until the first count.
        metaData.put("today_open_orders_count", String.valueOf(ordersCount));

        super.applyMetaData(metaData);

        if (quantityLabel != null) quantityLabel.applyMetaData(metaData);
        if (rightInnerIcon != null) rightInnerIcon.applyMetaData(metaData);
    }

    @Override
    public void activate() {
        // super.activate is not called here; the listener is added before counting so that later
        // changes are caught.
        Stadium.getInstance().addListener(stListener);
        checkOrdersCount();
    }

    @Override
    public void deactivate() {
        Stadium.getInstance().removeListener(stListener);
    }

    private void checkOrdersCount() {
        Order.List todayOrders;
        if (todayOnly)
            todayOrders = Stadium.getInstance().getTodayOrders();
        else
            todayOrders = Stadium.getInstance().getOrders();

        // A null order list counts as zero active orders.
        int oc = todayOrders != null ? todayOrders.getActiveCount() : 0;
        if (oc != ordersCount)
            ordersCount = oc;

        updateOrdersCount();
    }

    private void updateOrdersCount() {
        // The label's own text is set only when no metadata drives it, and it is null when the
        // count is empty and the empty icon is off.
        if (quantityLabel != null && !quantityLabel.haveMetaData()) {
            String text = null;
            if (ordersCount > 0 || showIconOnEmptyQuantity)
                text = String.format("%d", ordersCount);

            quantityLabel.setText(text);
        }

        // The same empty test hides both the label and the left icon.
        quantityLabel.setVisibility((ordersCount > 0 || showIconOnEmptyQuantity) ? VISIBLE : GONE);

        leftIconView.setVisibility((ordersCount > 0 || showIconOnEmptyQuantity) ? VISIBLE : GONE);

        applyMetaData(new HashMap<String, Object>());
        quantityLabel.update();

        // Visibility and text changes alter the sizes, so the layout is redone.
        doLayout();
    }
}
