/*
 * Shows the widgets of the config's "menu" content panel in a scrolling panel, and highlights each
 * state-image widget that carries the selected action. While the panel is active, a config
 * listener reloads the menu content and then reapplies the highlight. activate registers that
 * listener and deactivate removes it, so the two calls are meant to come in pairs.
 */
package com.cynetor.stadium.ui;

import android.content.Context;
import android.view.View;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.StateImageWidget;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panel showing the menu widgets from the config.
 */
public class MenuWidgetsPanel extends WidgetsScrollPanel {

    /**
     * Action name to highlight. While it is null, updateMenuItems changes no widget's state.
     */
    private String selectedAction;

    protected Configs.Listener m_ConfigsListener = new Configs.Listener() {

        @Override
        public void onConfigsUpdated() {
            Configs.Config config = Configs.getInstance().getConfig();
            // Without a config, contentData is set to null rather than keeping the previous menu.
            contentData = config != null ? config.getContentPanel("menu") : null;

            initContent();
            // Runs after initContent so that the selection is applied to the content as it stands
            // after the reload.
            updateMenuItems();
        }
    };

    public MenuWidgetsPanel(Context context, String name, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
        super(context, name, contentData, widgetsPanelListener);
    }

    @Override
    public void activate() {
        super.activate();

        // Skipped when getInstance returns null. The panel then does not follow config updates
        // until a later activate succeeds.
        if (Configs.getInstance() != null) {
            Configs.getInstance().addListener(m_ConfigsListener);
        }

        updateMenuItems();
    }

    @Override
    public void deactivate() {
        super.deactivate();

        if (Configs.getInstance() != null) {
            Configs.getInstance().removeListener(m_ConfigsListener);
        }
    }

    /**
     * Builds one widget per array entry, in array order. An entry is dropped if it is not a JSON
     * object, has no "type" key (getString throws and the catch skips it) or gets null from
     * WidgetHelper. Each kept widget is activated before it is added, and the layout runs once at
     * the end.
     */
    @Override
    protected void buildContent(JSONArray contentArray, String contentBaseUrl) {
        for (int i = 0; i < contentArray.length(); i++) {
            JSONObject contentData = contentArray.optJSONObject(i);
            if (contentData != null) {
                try {
                    String type = contentData.getString("type");
                    if (type != null) {

                        Widget widget = WidgetHelper.createWidget(
                                getContext(), contentData, contentBaseUrl, widgetListener);

                        if (widget != null) {
                            widget.activate();
                            contentView.addView(widget);
                        }
                    }
                } catch (JSONException ignored) {}
            }
        }

        doLayout();
    }

    public void setSelectedAction(String action) {
        selectedAction = action;
        updateMenuItems();
    }

    /**
     * A StateImageWidget gets state 1 if any of its actions is named selectedAction, and state 0
     * otherwise. For example, with actions [a, b] and selection "b", a sets 0, then b sets 1 and
     * breaks. Widgets with null or empty actions, and children of other types, keep their state.
     */
    private void updateMenuItems() {
        if (selectedAction != null) {
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View child = contentView.getChildAt(i);
                if (child instanceof StateImageWidget) {
                    StateImageWidget widget = (StateImageWidget)child;

                    ArrayList<Widget.WidgetAction> actions = widget.getActions();
                    if (actions != null) {
                        for (Widget.WidgetAction currentAction : actions) {
                            if (currentAction.m_Name.equals(selectedAction)) {
                                widget.setUrlStateIndex(1);
                                break;
                            } else {
                                widget.setUrlStateIndex(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes its content data from the "menu" panel of the current config, and passes null when no
     * config is loaded.
     */
    public static MenuWidgetsPanel create(
            Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = config != null ? config.getContentPanel("menu") : null;

        return new MenuWidgetsPanel(context, "menu", contentData, widgetsPanelListener);
    }
}
