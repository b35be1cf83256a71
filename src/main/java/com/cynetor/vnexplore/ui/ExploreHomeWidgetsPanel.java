/*
 * Shows the "explore" content panel from the app config as a list of widgets. create reads that
 * section from the current config and passes it, along with the key "explore", to the
 * WidgetsListPanel constructor. While the panel is active, a config listener reloads the section
 * into contentData and calls initContent to rebuild the view. The listener is added in activate
 * and removed in deactivate, so config updates reach the panel only while it is active.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsListPanel;
import com.cynetor.vncore.ui.panels.WidgetsPanel;

import org.json.JSONObject;

public class ExploreHomeWidgetsPanel extends WidgetsListPanel
{
    protected Configs.Listener m_ConfigsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            Configs.Config config    = Configs.getInstance().getConfig();
            // When no config is loaded, contentData becomes null before initContent runs.
            JSONObject     mobileApp = config != null ? config.getContentPanel("explore") : null;

            contentData = mobileApp;

            // update view
            initContent();
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////
    public ExploreHomeWidgetsPanel(Context context, String contentKey, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        // The last argument passes the number of common widget item kinds reported by
        // WidgetHelper.
        super(context, contentKey, contentData, widgetsPanelListener, WidgetHelper.CommonWidgetItem.getCount());
    }

    @Override
    public void activate()
    {
        super.activate();

        if (Configs.getInstance() != null) Configs.getInstance().addListener(m_ConfigsListener);
    }

    @Override
    public void deactivate()
    {
        super.deactivate();

        if (Configs.getInstance() != null) Configs.getInstance().removeListener(m_ConfigsListener);
    }

    public static ExploreHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        Configs.Config config = Configs.getInstance().getConfig();

        JSONObject contentData = config != null ? config.getContentPanel("explore") : null;
        return new ExploreHomeWidgetsPanel(context, "explore", contentData, widgetsPanelListener);
    }
}
