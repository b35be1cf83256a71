/*
 * Scrollable home screen built from the "home" content panel of the current config. While active,
 * it listens for config updates; on an update it swaps in the new panel data and runs activate()
 * again. buildContent() turns each JSON item into a widget, trying HomePanelWidget first and
 * WidgetHelper second. Every widget reports actions to homeWidgetListener, which forwards each
 * action to the outer listener and then sends one analytics event chosen by widget class or action
 * name.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;

import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.controls.widgets.WidgetHelper;
import com.cynetor.vncore.ui.panels.WidgetsPanel;
import com.cynetor.vncore.ui.panels.WidgetsScrollPanel;
import com.cynetor.vncore.utils.CyneTorLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWidgetsPanel extends WidgetsScrollPanel {

    protected Configs.Listener  m_ConfigsListener	= new Configs.Listener()
												{
													public void onConfigsUpdated()
													{
														Configs.Config config	= Configs.getInstance().getConfig();
														// The inherited contentData is replaced before
														// activate() runs, so the reload uses the new "home"
														// panel, or null when no config exists.
														contentData = config != null ? config.getContentPanel("home") : null;
														CyneTorLog.d("Home", "Config updated, we reload the home panel - " + (config != null ? config.getDescriptor().getName() : ""));
														
														// This re-runs super.activate() and adds
														// m_ConfigsListener again through the same
														// activate() path.
														HomeWidgetsPanel.this.activate();
													}
												};	

	protected Widget.ActionListener homeWidgetListener = new Widget.ActionListener() {
		public void onAction(Widget w, Widget.WidgetAction action) {
			if (widgetListener != null) {
				// Forwarding happens before the null checks, so the outer layer also receives
				// calls that carry a null widget or action.
				widgetListener.onAction(w, action);	// Forward to upper layer if any handler is defined
			}
			if (w == null || action == null)
				return;
			if (w instanceof HomeChecklistWidget) {
				// Any selection on a checklist widget is logged with the action name as the item,
				// whatever that name is.
				Analytics.getInstance().send(Analytics.Categories.HOME, 
						Analytics.Actions.HOME_CHECKLIST_SELECTION, 
						new Analytics.Property(Analytics.Properties.CHECKLIST_ITEM, action.m_Name));
			} else if (action.m_Name.equals("experience")) {
				Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_SEAT_UPGRADE);
			} else if (action.m_Name.equals("promo")) {
				String url = null;
				try {
					// A missing "url" throws, and so does a null m_Params; both leave url null,
					// and no promo event is sent.
					url = action.m_Params.getString("url");
				} catch (Exception exc) {
					url = null;
				}
				if (url != null) {
					Analytics.getInstance().send(Analytics.Categories.HOME, Analytics.Actions.HOME_PROMO,
							new Analytics.Property(Analytics.Properties.PROMO_URL, url));
				}
			} else {
				String actionName = action != null ? action.m_Name : "NA";
				// Parameters are sent as JSON text, or as an empty string when there are none.
				String actionParams = (action != null && action.m_Params != null) ? 
						action.m_Params.toString() : "";
				Analytics.getInstance().send(Analytics.Categories.HOME, 
						Analytics.Actions.HOME_ACTION,
						new Analytics.Property(Analytics.Properties.ACTION_NAME, actionName),
						new Analytics.Property(Analytics.Properties.ACTION_PARAMS, actionParams));
			}
		}
	};

	public HomeWidgetsPanel(Context context, String panelName,
			JSONObject panelInfo, WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
		super(context, panelName, panelInfo, widgetsPanelListener);
	}
	
	@Override
    public void activate()
	{
	  super.activate();
	  
	  if (Configs.getInstance() != null)
	    Configs.getInstance().addListener(m_ConfigsListener);
	}
	  
	  public void deactivate()
	  {
	    super.deactivate();
	    
	    if (Configs.getInstance() != null)
	      Configs.getInstance().removeListener(m_ConfigsListener);
	  }

	@Override
	protected void buildContent(JSONArray content, String contentUrl) {
		for (int i = 0; i < content.length(); i++) {
			JSONObject item = content.optJSONObject(i);
			if (item != null) {
				try {
					// getString throws JSONException for an item without "type", and the catch
					// below skips that item.
					String type = item.getString("type");
					Widget widget = null;
					if (type != null) {
						widget = HomePanelWidget.createWidget(getContext(), contentUrl, item, type, homeWidgetListener);
						if (widget == null) {
						    // Used only when HomePanelWidget does not recognise the type.
						    widget = WidgetHelper.createWidget(getContext(), item, contentUrl, homeWidgetListener);
						}
					}
					if (widget != null) {
		        		contentView.addView(widget);
					}
				} catch (JSONException exc) { 
				}
			}
		}
		// The content has changed, so have to re-layout.
		doLayout();
	}
	
    public boolean getWantsFullScreen()
    {
      return false;
    }

    public static HomeWidgetsPanel createInstance(Context context, WidgetsPanel.WidgetsPanelListener panelListener) {
        Configs.Config config = Configs.getInstance().getConfig();
        // panelInfo is null when no config has loaded yet.
        JSONObject panelInfo = (config != null) ? config.getContentPanel("home") : null;
		return new HomeWidgetsPanel(context, "home", panelInfo, panelListener);
	}	
}
