/*
 * Lays widgets out in a vertical LinearLayout inside a ScrollView that sits below the header bar.
 * buildContent turns each JSON item that has a "type" into a Widget through WidgetHelper and
 * appends it in array order. clearContent deactivates those widgets and removes them. Activation
 * and deactivation reach every child Widget after the base panel has done its own work.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.utils.Screen;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsScrollPanel extends WidgetsPanel {

    /**
     * contentView is the only child of scrollView. Both are field initializers built with the
     * panel's context, so they exist before the constructor body runs.
     */
    protected ScrollView scrollView = new ScrollView(getContext());
    protected LinearLayout contentView = new LinearLayout(getContext());

    public WidgetsScrollPanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanelListener widgetsPanelListener) {
        super(context, contentSourcePanelName, contentData, widgetsPanelListener);

        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(0, 0, 0, 0);

        scrollView.addView(contentView);
        addView(scrollView);
    }

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);

        int x = 0;
        int y = 0;
        int w = width;
        int h = height;

        // Example: a height of 1000 with a scaled header of 120 puts the scroll view at y=120 with
        // height 880. A header taller than the panel clamps the height to 0.
        h = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        y += h;
        h = Math.max(height - h, 0);

        // Measured with an exact width and an unspecified height, so the column grows to fit all
        // widgets and the ScrollView scrolls over whatever overflows.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        scrollView.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate() {
        // super.activate runs initContent, which rebuilds the children, so this loop activates the
        // newly built widgets. Children that are not Widgets are skipped.
        super.activate();

        for (int index = 0; index < contentView.getChildCount(); ++index) {
            View itemView = contentView.getChildAt(index);
            if (itemView instanceof Widget) {
                ((Widget)itemView).activate();
            }
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();

        for (int index = 0; index < contentView.getChildCount(); ++index) {
            View itemView = contentView.getChildAt(index);
            if (itemView instanceof Widget) {
                ((Widget)itemView).deactivate();
            }
        }
    }

    @Override
    protected void setBackColor(int backColor) {

        // Both the panel and the column get the color, so the area below a short list matches the
        // content.
        setBackgroundColor(backColor);

        contentView.setBackgroundColor(backColor);
    }

    @Override
    protected void clearContent() {
        // Each widget is deactivated before removal, so it receives the call that matches its
        // earlier activate.
        for (int index = 0; index < this.contentView.getChildCount(); ++index) {
            View itemView = this.contentView.getChildAt(index);
            if (itemView instanceof Widget) {
                ((Widget)itemView).deactivate();
            }
        }

        this.contentView.removeAllViews();
    }

    @Override
    protected void buildContent(JSONArray itemsArray, String baseUrl) {

        for (int index = 0; index < itemsArray.length(); ++index) {
            JSONObject itemObj = itemsArray.optJSONObject(index);
            if (itemObj != null) {
                try {
                    // getString throws JSONException when "type" is missing, so the catch skips
                    // such items. Entries that are not objects are already skipped by the null
                    // check above.
                    String type = itemObj.getString("type");
                    if (type != null) {
                        // A null widget from the factory is dropped without notice. Order in the
                        // column follows the array.
                        Widget widget = createContentItem(itemObj, baseUrl);
                        if (widget != null) {

                            contentView.addView(widget);
                        }
                    }

                } catch (JSONException e) {
                    continue;
                }
            }
        }

        // The layout call comes once, after all items have been added.
        doLayout();
    }

    /**
     * Overridable factory. Widgets are wired to widgetListener so their actions reach the panel
     * listener.
     */
    protected Widget createContentItem(JSONObject itemObj, String baseUrl) {

        return WidgetHelper.createWidget(this.getContext(), itemObj, baseUrl, this.widgetListener);
    }

    @Override
    protected void applyMetaDataToWidgets(Map<String, Object> metaData) {

        // Visits only direct children that are Widgets, sending each through
        // applyMetaDataToWidget.
        for (int index = 0; index < contentView.getChildCount(); ++index) {
            View itemView = contentView.getChildAt(index);
            if (itemView instanceof Widget) {
                Widget widget = (Widget)itemView;
                applyMetaDataToWidget(widget, metaData);
            }
        }
    }
}
