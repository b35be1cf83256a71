/*
 * Shows the settings for one social network as widgets built from the config content panel
 * "profile_social_account_settings". While active, it listens to four network singletons and
 * closes itself when any of them reports a link change. A local tagboard flag is toggled by a
 * widget action, pushed to the widgets as metadata, and passed to link when the account is linked.
 * create loads the panel definition, activate registers the listeners and fills the widgets, and
 * deactivate removes the listeners.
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

public class ProfileSocialNetworkSettingsWidgetsPanel extends WidgetsScrollPanel {

	private SocialNetwork socialNetwork;
	private boolean tagBoardEnabled;
	
	private SocialNetwork.SocialNetworkListener socialListener = new SocialNetwork.SocialNetworkListener() {
		@Override
		public void onSocialNetworkLinkedChanged() {
			// A link change on any of the four networks closes the panel, not only a change on the
			// network being edited.
			closePanel();
		}
	};
	
	public ProfileSocialNetworkSettingsWidgetsPanel(Context context,
			String contextSourcePanelName, JSONObject contentData,
			WidgetsPanel.WidgetsPanelListener widgetsPanelListener, SocialNetwork sNetwork) {

		super(context, contextSourcePanelName, contentData, widgetsPanelListener);
		socialNetwork = sNetwork;
	}

	@Override
	public void activate() {
		super.activate();
		
		FacebookSocialNetwork.getInstance().addListener(socialListener);
		TwitterSocialNetwork.getInstance().addListener(socialListener);
		InstagramSocialNetwork.getInstance().addListener(socialListener);
		FlickrSocialNetwork.getInstance().addListener(socialListener);

		// Re-read on every activate, so a toggle that was not followed by linking is replaced by
		// the network's value.
		tagBoardEnabled = socialNetwork.isTagBoardEnabled();
		
		updateContent();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Removes each listener that activate added.
		FacebookSocialNetwork.getInstance().removeListener(socialListener);
		TwitterSocialNetwork.getInstance().removeListener(socialListener);
		InstagramSocialNetwork.getInstance().removeListener(socialListener);
		FlickrSocialNetwork.getInstance().removeListener(socialListener);
	}

	@Override
	protected void buildContent(JSONArray contentData, String contextUrl) {
		for(int index = 0; index < contentData.length(); ++index) {
			JSONObject obj = contentData.optJSONObject(index);
			if(obj != null) {
				try {
					// getString throws JSONException when "type" is missing; the catch below then
					// skips only that entry, and entries that are not objects are skipped by the
					// null check.
					String type = obj.getString("type");
					if(type != null) {
						Widget widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, customWidgetListener);
						if(widget != null) {
							contentView.addView(widget);
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		// Laid out once, after all widgets have been added.
		doLayout();
	}
	
	private void updateContent() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("network_type", socialNetwork.getName());
		// Sent as an integer 1 or 0 under the keys the widgets are given as metadata.
		values.put("tagboard_enabled", (tagBoardEnabled)?1:0);
		applyMetaDataToWidgets(values);
	}
	
	private void updateTagBoardEnabled() {
		Map<String, Object> values = new HashMap<String, Object>();
		// Only the toggle is resent; network_type stays as set on activate.
		values.put("tagboard_enabled", (tagBoardEnabled)?1:0);
		applyMetaDataToWidgets(values);
	}
	
	protected Widget.ActionListener customWidgetListener = new Widget.ActionListener() {
		@Override
		public void onAction(Widget widget,	Widget.WidgetAction action) {
			
			String actionName = action.m_Name;
			if(actionName != null) {
				if(actionName.equals("profile_social_account_tagboard_enable")) {
					// Changes only local state; nothing reaches the network until the link action.
					tagBoardEnabled = !tagBoardEnabled;
					updateTagBoardEnabled();
				} else
				if(actionName.equals("profile_link_social_account")) {
					socialNetwork.link(tagBoardEnabled);

				} else {
					// Any other action goes to the inherited doAction along with its params.
					doAction(actionName, action.m_Params);
				}				
			}
		}
	};
	
	public static ProfileSocialNetworkSettingsWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, SocialNetwork sNetwork) {
		JSONObject object = null;
		do {
			Configs.Config config = Configs.getInstance().getConfig();
			// With no config loaded, object stays null and the panel is built with null content
			// data.
			if (config != null) {
				object = config.getContentPanel("profile_social_account_settings");
			}
		} while (false);
		return new ProfileSocialNetworkSettingsWidgetsPanel(context, "profile_social_account_settings",	object, widgetsPanelListener, sNetwork);
	}	
}
