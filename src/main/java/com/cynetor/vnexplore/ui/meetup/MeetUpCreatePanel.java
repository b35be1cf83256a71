/*
 * Builds a scrolling panel of widgets from the "meetup_create" panel JSON in the current config
 * and reports a result when a widget fires the "meetup" action. createInstance reads the config
 * and passes that JSON to the constructor. While the panel is active it listens for config
 * updates, replaces contentData with the new JSON and calls activate again. Each widget made in
 * buildContent gets customWidgetListener, which sends "meetup" to the Listener and passes every
 * other action to doAction.
 */
package com.cynetor.vnexplore.ui.meetup;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetUpCreatePanel extends WidgetsScrollPanel
{
    protected Configs.Listener m_ConfigsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            Configs.Config config = Configs.getInstance().getConfig();

            // A null config leaves the panel with null content data.
            contentData = (config != null) ? config.getContentPanel("meetup_create") : null;

            // The content data should be updated
            //
            activate();
        }
    };

    protected Widget.ActionListener customWidgetListener = new Widget.ActionListener()
    {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action)
        {
            // Some action to process
            //
            if(action != null)
            {
                // Null actions are ignored; the action name is dereferenced, so it must be
                // non-null.
                String actionName = action.m_Name;

                // The Listener given to the constructor is called here, so it must be non-null.
                if(actionName.equals("meetup"))
                {
                    // Send result
                    listener.onResult(MeetUpCreatePanel.this, true);
                }
                else
                    doAction(actionName, action.m_Params);
            }
        }
    };

    private Listener listener;

    public MeetUpCreatePanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Listener listener)
    {
        super(context, contentSourcePanelName, contentData, widgetsPanelListener);

        this.listener = listener;
    }

    public void activate()
    {
        super.activate();

        if (Configs.getInstance() != null)
        {
            Configs.getInstance().addListener(m_ConfigsListener);
        }
    }

    public void deactivate()
    {
        super.deactivate();

        if (Configs.getInstance() != null)
        {
            Configs.getInstance().removeListener(m_ConfigsListener);
        }
    }

    /**
     * Entries that are not JSON objects, and widgets that WidgetHelper returns as null, are
     * skipped; layout runs once after all widgets are added.
     */
    protected void buildContent(JSONArray contentData, String contextUrl)
    {
        for (int index = 0; index < contentData.length(); index++)
        {
            JSONObject obj = contentData.optJSONObject(index);

            if (obj != null)
            {
                Widget widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, customWidgetListener);

                if (widget != null)
                    contentView.addView(widget);
            }
        }

        doLayout();
    }

    /**
     * A class with an empty default onResult, so callers override only what they need.
     */
    public static class Listener
    {
        public void onResult(MeetUpCreatePanel createPanel, boolean isOk) {

        }
    }

    public static MeetUpCreatePanel createInstance(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, MeetUpCreatePanel.Listener listener)
    {
        // Prepare and return MeetUpCreatePanel instance
        //
        Configs.Config config = Configs.getInstance().getConfig();

        // A null config passes null content data to the panel.
        JSONObject object = (config != null) ? config.getContentPanel("meetup_create") : null;

        return new MeetUpCreatePanel(context, "meetup_create", object, widgetsPanelListener, listener);
    }
}
