/*
 * Builds the home panel of a fragments panel from the "home" content panel in the current config.
 * Each widget entry is a JSON string, and getWidgets turns it into a Widget, trying shared widgets
 * first and home-specific ones second. getWidgetsFragment hands this panel and the raw entries to
 * a WidgetsFragment through a Bundle.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cynetor.stadium.ui.shared.FragmentsPanel;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because getWidgetsFragment stores this instance in a Bundle with putSerializable.
 */
public class HomeFragmentsPanel extends FragmentsPanel implements Serializable {

    public HomeFragmentsPanel(Context context, JSONObject obj,
                         FragmentsPanelListener fragmentsPanelListener) {
        super(context, obj, fragmentsPanelListener);
    }

    @Override
    protected ArrayList<Widget> getWidgets(String[] names)  {

        ArrayList<Widget> widgets = new ArrayList<>();

        try {
            // Content url.
            Configs.Config config = Configs.getInstance().getConfig();
            String url = (config != null) ? config.getContentBaseUrl() : "";

            // Iterate
            for (int i = 0; i < names.length; i++) {
                JSONObject obj = new JSONObject(names[i]);

                // Try shared widget
                Widget w = WidgetHelper.createWidget(getContext(), obj, url, this.widgetListener);
                if (w == null) {
                    // Try home panel widget.
                    String type = Utils.JSON.optString(obj, "type", null);
                    w = HomePanelWidget.createWidget(getContext(), url, obj, type, this.widgetListener);
                }

                if (w != null) {
                    widgets.add(w);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return widgets;
    }

    @Override
    protected JSONObject getContent() {
        Configs.Config config = Configs.getInstance().getConfig();
        return (config != null) ? config.getContentPanel("home") : null;
    }

    // WidgetsFragment //////
    @Override
    protected Fragment getWidgetsFragment(ArrayList<String> widgets) {
        String[] ss = new String[widgets.size()];

        for (int i = 0; i < widgets.size(); i++)
            ss[i] = widgets.get(i);

        WidgetsFragment frag = new WidgetsFragment();
        Bundle params = new Bundle();
        // The fragment receives this panel instance and the entry strings as an array under fixed
        // keys.
        params.putSerializable("fragments_panel", this);
        params.putStringArray("widgets", ss);
        frag.setArguments(params);

        return frag;
    }

    // WidgetFragment //////
    @Override
    protected Fragment getFragment(String name) {
        // Always null, so this panel supplies no single-widget fragment for any name.
        return null;
    }

    // Static
    public static HomeFragmentsPanel create(Context context, FragmentsPanelListener fragmentsPanelListener) {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject obj = (config != null) ? config.getContentPanel("home") : null;
        return new HomeFragmentsPanel(context, obj, fragmentsPanelListener);
    }

}
