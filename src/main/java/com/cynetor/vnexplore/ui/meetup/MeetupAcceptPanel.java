/*
 * Shows a scrolling accept screen whose widgets come from the "meetup_accept" content panel in the
 * app's Configs. createInstance reads that config and passes it in as initial data, and
 * buildContent turns each JSON entry into a widget. A widget action named "meetup_accept" reports
 * acceptance through the Listener, while any other action goes to doAction. Between activate and
 * deactivate the panel listens for config updates and reloads its content data from them.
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

public class MeetupAcceptPanel extends WidgetsScrollPanel
{
    private Listener listener;

    public MeetupAcceptPanel (Context context, String contentSourceId,
                              JSONObject initialData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener,
                              Listener listener)
    {
        super(context, contentSourceId, initialData, widgetsPanelListener);

        this.listener = listener;
    }

    /**
     *  Public methods
     */

    @Override
    public void activate ()
    {
        super.activate ();

        // Paired with the removal in deactivate so config updates reach this panel only while it
        // is active; both steps are skipped when no Configs instance exists.
        if (Configs.getInstance () != null)
            Configs.getInstance ().addListener (m_ConfigsListener);
    }

    @Override
    public void deactivate ()
    {
        super.deactivate ();

        if (Configs.getInstance () != null)
            Configs.getInstance ().removeListener (m_ConfigsListener);
    }

    /**
     *  Virtual methods
     */

    @Override
    protected void buildContent (JSONArray widgetsData, String contentSourceId)	// Virtual method
    {
        // Entries that are not JSON objects, and specs for which WidgetHelper returns no widget,
        // are skipped; layout runs once after all widgets are added.
        for (int index = 0; index < widgetsData.length (); index++)
        {
            JSONObject obj = widgetsData.optJSONObject (index);
            if (obj != null)
            {
                Widget widget = WidgetHelper.createWidget (
                        getContext (), obj, contentSourceId,
                        customWidgetListener);
                if (widget != null)
                    contentView.addView (widget);
            }
        }

        doLayout ();
    }

    /*
        Listeners
     */

    protected Configs.Listener m_ConfigsListener = new Configs.Listener ()
    {
        @Override
        public void onConfigsUpdated ()
        {
            Configs.Config config = Configs.getInstance ().getConfig ();

            // A missing config sets the content data to null; activate then runs again with
            // whatever data was found.
            contentData = (config != null) ? config.getContentPanel ("meetup_accept") : null;

            // Reset
            activate ();
        }
    };

    // Listens to actions from the content widgets
    protected Widget.ActionListener customWidgetListener = new Widget.ActionListener ()
    {
        @Override
        public void onAction (Widget widget, Widget.WidgetAction action)
        {
            if (action != null)
            {
                String actionName = action.m_Name;
                // Only this action name is handled here, and always as acceptance with true; this
                // panel never calls the listener with false.
                if (actionName.equals ("meetup_accept"))
                {
                    // Accept the meetup
                    listener.onResult (MeetupAcceptPanel.this, true);
                }
                else
                {
                    doAction (actionName, action.m_Params);
                }
            }
        }
    };

    public static MeetupAcceptPanel createInstance (Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener,
                                                    Listener listener)
    {
        String panelName = "meetup_accept";
        Configs.Config config = Configs.getInstance ().getConfig ();
        JSONObject contentPanel = (config != null) ? config.getContentPanel (panelName) : null;

        return new MeetupAcceptPanel (context, panelName, contentPanel, widgetsPanelListener, listener);
    }

    /**
     * Empty default, so callers override only what they need.
     */
    public static class Listener
    {
        public void onResult (MeetupAcceptPanel createPanel, boolean isOk) { }
    }
}
