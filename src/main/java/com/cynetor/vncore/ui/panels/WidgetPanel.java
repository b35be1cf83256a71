/*
 * Shows a single widget centered over a translucent backdrop, built from a content message looked
 * up through the config. The widget is created on first activation, with its base URL from the
 * content's "content_base_url" or else the config's default. Its actions go to a
 * WidgetPanelListener unless a subclass consumes them in proceedCustomAction.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import org.json.JSONObject;

public class WidgetPanel extends ContentPanel   {

    static public interface WidgetPanelListener {
        public void onWidgetPanelAction(WidgetPanel widgetsPanel, Widget widget, Widget.WidgetAction action);
    }

    protected WidgetPanelListener widgetPanelListener;
    protected JSONObject contentData;
    protected Widget mWidget;

    public WidgetPanel(Context context,
                       JSONObject contentData,
                       WidgetPanelListener widgetsPanelListener) {
        super(context);
        widgetPanelListener = widgetsPanelListener;
        this.contentData = contentData;

        setBackgroundColor(Utils.Colors.getColor("#80000000"));
    }

    @Override
    public void activate() {
        super.activate();

        // Creates and adds the widget on the first activation; later activations reuse it.
        if (mWidget == null) {
            initContent();
        }
    }

    private void initContent() {
        // optString with a null fallback returns null when the key is absent, which triggers the
        // config lookup; if both are missing the widget is built with a null base URL.
        String contextUrl = contentData.optString("content_base_url", null);
        if (contextUrl == null) {
            if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
                contextUrl = Configs.getInstance().getConfig().getContentBaseUrl();
            }
        }
        mWidget = WidgetHelper.createWidget(getContext(),
                contentData,
                contextUrl,
                widgetListener);
        addView(mWidget);
    }

    protected Widget.ActionListener widgetListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action) {
            if (widgetPanelListener != null) {
                String name = action.m_Name;
                // Actions with no name are dropped, as is every action when no listener was given;
                // a subclass returns true from proceedCustomAction to keep an action from the
                // listener, which the base version never does.
                if (name != null && !proceedCustomAction(action)) {
                    widgetPanelListener.onWidgetPanelAction(WidgetPanel.this, widget, action);
                }
            }
        }
    };

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        super.doLayout(contentWidth, contentHeight);

        if (mWidget != null) {
            CyneTorLog.d(this, "doLayout widget = " + mWidget);
            // Measured with UNSPECIFIED specs and centered at natural size, so a widget wider than
            // the content gets a negative x, e.g. 400 px in 300 px gives x = -50.
            mWidget.measure(0, 0);
            int w = mWidget.getMeasuredWidth();
            int h = mWidget.getMeasuredHeight();
            int x = (contentWidth - w) / 2;
            int y = (contentHeight - h) / 2;
            mWidget.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Returns null when param is not a JSONObject, the config is missing, or no content message
     * matches "content_source".
     */
    static public WidgetPanel create(Context context, Object param, WidgetPanelListener widgetPanelListener) {
        WidgetPanel panel = null;
        if (param instanceof JSONObject) {
            String contentMessage = ((JSONObject) param).optString("content_source");

            Configs.Config config = Configs.getInstance().getConfig();
            JSONObject contentData = config != null ? config.getContentMessage(contentMessage) : null;
            if (contentData != null) {
                panel = new WidgetPanel(context, contentData, widgetPanelListener);
            }
        }
        return panel;
    }

    protected boolean proceedCustomAction(Widget.WidgetAction action) {
        if (action.m_Name.equals("back")) {
        }

        return false;
    }

}
