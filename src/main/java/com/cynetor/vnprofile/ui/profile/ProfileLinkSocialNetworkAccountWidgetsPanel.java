/*
 * Shows the linking screen for one social network, built from the "profile_link_social_account"
 * content config and told its network through a "network_type" metadata value. The link action
 * calls link on that network with a flag from the action params, and a link-state change reported
 * by any of the four networks closes the panel. Other named actions go to doAction.
 */
package com.cynetor.vnprofile.ui.profile;

import android.content.Context;

import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vnprofile.data.FacebookSocialNetwork;
import com.cynetor.vnprofile.data.FlickrSocialNetwork;
import com.cynetor.vnprofile.data.InstagramSocialNetwork;
import com.cynetor.vnprofile.data.SocialNetwork;
import com.cynetor.vnprofile.data.TwitterSocialNetwork;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLinkSocialNetworkAccountWidgetsPanel extends WidgetsScrollPanel  {

    private SocialNetwork socialNetwork;

    /**
     * One listener instance is shared by all four networks, so a link change on any of them, not
     * only this panel's, closes it.
     */
    private SocialNetwork.SocialNetworkListener socialListener = new SocialNetwork.SocialNetworkListener() {
        @Override
        public void onSocialNetworkLinkedChanged() {
            closePanel();
        }
    };

    protected Widget.ActionListener customWidgetListener = new Widget.ActionListener() {
        public void onAction(Widget w, Widget.WidgetAction wa) {
            final String name = wa.m_Name;

            if(name != null) {

                if (name.equals("profile_link_social_account")) {
                    // A missing params object or key gives false, as optBoolean defaults to false.
                    boolean isTagboardEnabled = wa.m_Params != null ? wa.m_Params.optBoolean("tagboard_enabled") : false ;
                    socialNetwork.link(isTagboardEnabled);
                } else {
                    doAction(name, wa.m_Params);
                }
            }
        }
    };

    public ProfileLinkSocialNetworkAccountWidgetsPanel(Context context, String contentSourcePanelName, JSONObject contentData, WidgetsPanelListener wPanelListener, SocialNetwork sNetwork) {
        super(context, contentSourcePanelName, contentData, wPanelListener);
        socialNetwork = sNetwork;
    }

    @Override
    public void activate() {
        super.activate();
        FacebookSocialNetwork.getInstance().addListener(socialListener);
        TwitterSocialNetwork.getInstance().addListener(socialListener);
        InstagramSocialNetwork.getInstance().addListener(socialListener);
        FlickrSocialNetwork.getInstance().addListener(socialListener);
        // Runs after the listeners are added so the network name reaches the widgets built from
        // the config.
        updateContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Mirrors activate so no network keeps this panel after it is hidden.
        FacebookSocialNetwork.getInstance().removeListener(socialListener);
        TwitterSocialNetwork.getInstance().removeListener(socialListener);
        InstagramSocialNetwork.getInstance().removeListener(socialListener);
        FlickrSocialNetwork.getInstance().removeListener(socialListener);
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl) {
        for (int i = 0; i < contentData.length(); i++) {
            final JSONObject obj = contentData.optJSONObject(i);
            if (obj != null) {
                try {
                    // getString throws when "type" is missing, so that entry is skipped through
                    // the catch; every widget here reports to customWidgetListener.
                    String type = obj.getString("type");
                    if(type != null) {
                        Widget widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, customWidgetListener);
                        if (widget != null) {
                            contentView.addView(widget);
                        }
                    }
                } catch (JSONException e) {
                    // MALFORMED WIDGET CONFIG
                }
            }
        }

        // Layout runs once, after all widgets are added.
        doLayout();
    }

    private void updateContent() {
        Map<String, Object> values = new HashMap<String, Object>();
        // The network's getName value is handed to applyMetaDataToWidgets under the "network_type"
        // key.
        values.put("network_type", socialNetwork.getName());
        applyMetaDataToWidgets(values);
    }


    public static ProfileLinkSocialNetworkAccountWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener listener, SocialNetwork sNetwork) {
        Configs.Config config = Configs.getInstance().getConfig();
        // A missing config leaves contentData null.
        JSONObject contentData = (config != null) ? config.getContentPanel("profile_link_social_account") : null;
        ProfileLinkSocialNetworkAccountWidgetsPanel panel = new ProfileLinkSocialNetworkAccountWidgetsPanel(context, "profile_link_social_account", contentData, listener, sNetwork);
        return panel;
    }

}
