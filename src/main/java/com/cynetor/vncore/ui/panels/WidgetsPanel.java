/*
 * Builds a panel of widgets from a JSON content description kept in the app config, with a header
 * bar at the top. Both static create methods look up the named content panel in Configs and return
 * a WidgetsScrollPanel. On activate the panel subscribes to config updates and calls initContent.
 * initContent clears old widgets, logs an analytics event, fills the header, sets the background
 * and passes the "data" array to the subclass's buildContent. A config update reloads contentData
 * under the same name and runs activate again. Widget actions reach the listener only when the
 * action has a name.
 */
package com.cynetor.vncore.ui.panels;

import android.content.Context;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WidgetsPanel extends ContentPanel {

    /**
     * Receives widget actions forwarded by widgetListener, together with the panel they came from,
     * so one listener can serve several panels.
     */
    public interface WidgetsPanelListener {

        void onWidgetsPanelAction(WidgetsPanel panel, Widget widget, Widget.WidgetAction action);
    }

    /**
     * Key used to look up this panel's JSON in the config; it also appears in the analytics panel
     * name and in the analytics event.
     */
    protected String contentSourcePanelName;
    /**
     * The panel JSON. It is null when no config is loaded, and initContent then builds no header
     * data or items.
     */
    protected JSONObject contentData;
    protected WidgetsPanelListener widgetsPanelListener;

    public WidgetsPanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanelListener widgetsPanelListener) {
        super(context);

        this.contentSourcePanelName = contentSourcePanelName;
        this.contentData = contentData;

        m_HeaderBar = HeaderBar.create(this, "");

        this.widgetsPanelListener = widgetsPanelListener;
    }

    @Override
    protected void doLayout(int width, int height) {
        super.doLayout(width, height);

        int x = 0;
        int y = 0;
        int w = width;

        // The header spans the full width at the top. Its height is m_ContentHeight passed through
        // Screen.ddpY, and it is zero when initHeaderBar received no heading data.
        int h = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + h);
    }

    @Override
    public void activate() {
        super.activate();

        // The listener is added on every activate and removed on deactivate. Content is rebuilt on
        // each activation, so reactivating discards the previous widgets.
        Configs.getInstance().addListener(configsListener);

        initContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        Configs.getInstance().removeListener(configsListener);
    }

    /**
     * Returns null unless specificParameters is a JSONObject. A missing "content_source" key gives
     * optString's empty string as the name.
     */
    public static WidgetsPanel create(Context context, Object specificParameters, WidgetsPanelListener widgetsPanelListener) {

        WidgetsPanel panel = null;

        if (specificParameters instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)specificParameters;
            String contentSource = jsonObject.optString("content_source");

            Configs.Config config = Configs.getInstance().getConfig();
            JSONObject contentPanel = config != null ? config.getContentPanel(contentSource) : null;

            panel = new WidgetsScrollPanel(context, contentSource, contentPanel, widgetsPanelListener);
        }

        return panel;
    }


    /**
     * Same lookup, by name. When no config is loaded the panel is built with null contentData and
     * stays empty.
     */
    public static WidgetsPanel create(Context context, String contentSourcePanelName, WidgetsPanelListener widgetsPanelListener) {

        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentPanel = config != null ? config.getContentPanel(contentSourcePanelName) : null;

        return new WidgetsScrollPanel(context, contentSourcePanelName, contentPanel, widgetsPanelListener);
    }

    @Override
    public String getAnalyticsPanelName() {

        // Example: with the name "home", a base name N becomes "N(home)". A null or empty name
        // leaves the base name unchanged.
        if (this.contentSourcePanelName != null && !this.contentSourcePanelName.isEmpty()) {
            return String.format("%s(%s)", super.getAnalyticsPanelName(), this.contentSourcePanelName);
        }

        return super.getAnalyticsPanelName();
    }

    /**
     * On a config change this reloads the JSON under the same name and calls activate, which
     * rebuilds the content through initContent.
     */
    protected Configs.Listener configsListener = new Configs.Listener() {
        @Override
        public void onConfigsUpdated() {

            Configs.Config config = Configs.getInstance().getConfig();
            contentData = config != null ? config.getContentPanel(contentSourcePanelName) : null;
            activate();
        }
    };

    protected Widget.ActionListener widgetListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action) {

            // Drops actions with a null name, and drops every action when no panel listener was
            // given.
            if (widgetsPanelListener != null && action.m_Name != null) {
                widgetsPanelListener.onWidgetsPanelAction(WidgetsPanel.this, widget, action);
            }
        }
    };

    protected void initHeaderBar(JSONObject headerData, String baseUrl) {
        // Precondition: m_HeaderBar must be a WidgetHeaderBar, or this cast throws
        // ClassCastException. baseUrl is not used in this method.
        WidgetHeaderBar headerBar = (WidgetHeaderBar)m_HeaderBar;
        headerBar.clearData();

        if (headerData == null) {
            // A zero content height collapses the header to no height in doLayout.
            m_HeaderBar.m_ContentHeight = 0;
        } else {

            WidgetHelper.applyWidgetsHeaderData((WidgetHeaderBar)m_HeaderBar, headerData);
        }

        // Raised above its sibling views so the content view added by the subclass does not cover
        // it.
        m_HeaderBar.bringToFront();
    }

    protected void initContent() {

        // Old content is removed first so that a rebuild after a config update does not stack new
        // widgets on the old ones.
        clearContent();

        Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_WIDGETS_PANEL, new Analytics.Property[]{new Analytics.Property(Analytics.Properties.CONFIG_PANEL, contentSourcePanelName)});

        if (contentData != null) {

            // A panel-level "content_base_url" wins, otherwise the config's shared base URL is
            // used. If both are absent, no items are built below.
            String baseUrl = contentData.optString("content_base_url", null);
            if (baseUrl == null) {
                baseUrl = Configs.getInstance() != null && Configs.getInstance().getConfig() != null ? Configs.getInstance().getConfig().getContentBaseUrl() : null;
            }

            if (contentData.has("id")) {

                // m_PanelId is overwritten only when "id" exists; otherwise it keeps its previous
                // value.
                m_PanelId = contentData.optString("id");
            }

            JSONObject headerData = contentData.optJSONObject("heading");
            initHeaderBar(headerData, baseUrl);

            JSONObject contentDataObj = contentData.optJSONObject("content");
            if (contentDataObj != null) {

                // The background falls back to m_BackgroundColor when "content" has no "back"
                // object.
                int backColor = m_BackgroundColor;
                JSONObject backData = contentDataObj.optJSONObject("back");
                if (backData != null) {
                    backColor = Utils.Colors.getColor(backData.optString("color"));
                }
                setBackColor(backColor);

                JSONArray itemsArray = contentDataObj.optJSONArray("data");
                if (itemsArray != null && baseUrl != null) {
                    buildContent(itemsArray, baseUrl);
                }
            }
        }

        // Subclass hook that runs after every rebuild, including when contentData is null; it is
        // empty here.
        updateMetaDataForKey();
    }

    protected void updateMetaDataForKey() {

    }

    /**
     * Empty by default. WidgetsScrollPanel overrides it to walk its child widgets.
     */
    protected void applyMetaDataToWidgets(Map<String, Object> metaData) {

    }

    /**
     * Applies the metadata to the widget's direct sub-widgets first, then to the widget itself.
     * Deeper levels of nesting are not visited here.
     */
    protected void applyMetaDataToWidget(Widget widget, Map<String, Object> metaData) {

        ArrayList<Widget> subWidgets = widget.getWidgets();
        if (subWidgets != null) {
            for (Widget subWidget : subWidgets) {
                subWidget.applyMetaData(metaData);
            }
        }

        widget.applyMetaData(metaData);
    }

    protected abstract void setBackColor(int backColor);
    protected abstract void clearContent();
    protected abstract void buildContent(JSONArray itemsArray, String baseUrl);
}
