/*
 * Drives the app's startup flow as a panel stack, then hands off to the main panel. While active
 * it listens to the Connectivity, Environments, User, Configs, GameEvents and Meridian singletons,
 * and every status change re-runs updateContent. updateContent passes through ordered gates:
 * connectivity, environment choice, environment status, required and optional version checks, then
 * user, config and event statuses. Each gate either shows a progress or status panel on top of the
 * stack and stops, or lets the flow go on. A pass that clears every gate shows the main panel and
 * then dispatches at most one pending launch URI, push message or picture flag. In the DEMO target
 * an extra credential dialog can open before the main panel's "switch_mode" content.
 */
package com.cynetor.stadium.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.flavors.modules.CoreServiceImpl;
import com.cynetor.stadium.ui.startup.EnvironmentsPanel;
import com.cynetor.stadium.ui.startup.OfflinePanel;
import com.cynetor.stadium.ui.startup.StatusPanel;
import com.cynetor.vncore.MessageDispatcher;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Connectivity;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.GameEvents;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.User;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonRequest;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.ui.core.ContentPanelStack;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root container whose stack contents decide what the user sees; updateContent swaps between
 * startup panels (StatusPanel, EnvironmentsPanel) and the main panel.
 */
public class MainFrame extends ContentPanelStack {
	
	/** 	panel stack listener 	*/
	protected static ContentPanelStack.Listener m_ContentPanelStackListener = new ContentPanelStack.Listener() {
		public void willPushPanel(ContentPanel cPanel) {}
		public void didPushPanel(ContentPanel cPanel) {}
		public void willPopPanel(ContentPanel cPanel) {}
		public void didPopPanel(ContentPanel cPanel) {}
		// When a popup is shown it gets a left back button and no right button. The current
		// analytics page name is saved in the static m_lastPageName before the popup's own page
		// view is sent, so didHidePopupPanel can report the earlier page again.
		public void didShowPopupPanel(ContentPanel cPanel) {
			if (cPanel != null) {
				// update popup header bar, left button should be back button
				ContentPanel.HeaderBar headerBar = cPanel.getHeaderBar();
				if ((headerBar != null) && (headerBar instanceof ContentPanel.WidgetHeaderBar)) {
					ContentPanel.WidgetHeaderBar wHeaderBar = (ContentPanel.WidgetHeaderBar)headerBar;
					wHeaderBar.initLeftBackButton();
					wHeaderBar.clearRightButton();
				}
				
				// update analytics screen name
				m_lastPageName = Analytics.getInstance().getPageName();
				Analytics.getInstance().sendLyfecyclePageView(cPanel.getAnalyticsPanelName());
			}
		}
		// Re-sends the page name saved by didShowPopupPanel; a null or empty name sends nothing.
		// The field holds a single name that each popup show overwrites.
		public void didHidePopupPanel(ContentPanel cPanel) {
			// restore last analytics page
			if ((m_lastPageName != null) && !m_lastPageName.equals("")) 
				Analytics.getInstance().sendLyfecyclePageView(m_lastPageName);
		}
		public void doAction(String action, Object param) {}
	};

	
	/** 	protected members 	*/
	protected Uri 		m_LaunchUri = null;
	/**
	 * Pending launch URI and push message, set by setLaunchOptions and consumed by updateContent
	 * only on a pass where every gate clears, after which the consumed one is nulled.
	 */
	protected String 	m_GCMMessage;	
	
		
	/**		private members 	*/
	private boolean			m_AppBackgroundImageCleared;
	/**
	 * Gates the early showMainPanel call in updateContent's default branch. It is set false
	 * whenever an error or prompt panel is shown, so the next pass does not cover that panel with
	 * the stored-data main panel. It is set true again right after that check and by onSkip.
	 */
	private boolean 		mainPanelAllowed = true;
	/**
	 * Static because the static stack listener reads and writes it; it is shared by all frames.
	 */
	static private String 	m_lastPageName = "";
	
	/**
	 * Non-null while a credential request is in flight; outhCanopy ignores new attempts until the
	 * response handler clears it.
	 */
	private OAuthJsonRequest m_CanopyAuthRequest;
	
	/**
	 * Set true when the credential dialog opens, and false on Cancel or once a request is queued;
	 * while true, updateContent does not open another dialog.
	 */
	private boolean isInSpecialAuthMode = false;
	
	/**		
	 * 	constructor	
	 */
	public MainFrame(Context context) {
		// pass listener 
		super(context, m_ContentPanelStackListener);
		
		// set initial root panel
		init(new StatusPanel(getContext()));
	}

	/**		
	 * 	get main panel	
	 */
	public MainPanel getMainPanel() {
		// Only the root panel is examined, so this returns null while a startup panel is root or a
		// main panel sits higher in the stack; callers must handle null.
		ContentPanel cPanel = getRootPanel();
		cPanel = (cPanel != null && cPanel instanceof MainPanel)? cPanel : null;
		return (MainPanel)cPanel;
	}	
	
	/**		
	 * 	activate frame panel	
	 */
	@Override
	public void activate() {
		// call superclass
		super.activate();
		
		// observe connectivity changes
		if (Connectivity.getInstance() != null)
			Connectivity.getInstance().addListener(m_DataActivityListener);
		
		// observe external data structures
		if (Environments.getInstance() != null)	Environments.getInstance().addListener(m_DataActivityListener);
		// Each singleton is null-checked before registration; deactivate removes this same
		// listener from the same sources.
		if (User.getInstance() != null)	User.getInstance().addListener(m_DataActivityListener);
		if (GameEvents.getInstance() != null)	GameEvents.getInstance().addListener(m_DataActivityListener);
		if (Configs.getInstance() != null) Configs.getInstance().addListener(m_DataActivityListener);
		if (Meridian.getInstance() != null) Meridian.getInstance().addListener(m_DataActivityListener); 
	}
	
	/**		
	 * 	deactivate frame panel	
	 */
	@Override
	public void deactivate() {
		// call superclass
		super.deactivate();
		
		// remove data structures watchers
		if (Connectivity.getInstance() != null)
			Connectivity.getInstance().removeListener(m_DataActivityListener);			
		// Mirrors activate, so status changes stop reaching updateContent until the next activate.
		if (Environments.getInstance() != null)	Environments.getInstance().removeListener(m_DataActivityListener);
		if (User.getInstance() != null)	User.getInstance().removeListener(m_DataActivityListener);
		if (GameEvents.getInstance() != null)	GameEvents.getInstance().removeListener(m_DataActivityListener);
		if (Configs.getInstance() != null) Configs.getInstance().removeListener(m_DataActivityListener);
		if (Meridian.getInstance() != null) Meridian.getInstance().removeListener(m_DataActivityListener); 
	}
	
	/**		
	 * 	notify activation	
	 */
	@Override
	public void onResume() {
		// Re-runs the whole startup analysis on every resume so the panels reflect the current
		// data statuses.
		super.onResume();
		
		// update content
		updateContent();
	}
	
	/**		
	 * 	called for back button press	
	 */
	@Override 
	public boolean onBackPressed() {
		// When the stack does not consume the press, the task is moved to the background instead
		// of finishing; the press is always reported as handled.
		if (!super.onBackPressed()) { showExit(); } // exit if not handled
		return true;
	}
	
	/**		
	 * 	move application to background after a short delay 	
	 */
	public void showExit() {
		try
		{
			// A one-shot timer fires after 100 ms; its task then posts moveTaskToBack to the
			// activity's UI thread.
			final Timer exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				@Override
				public void run() { 
					// Cancelling from inside the task lets this run finish and then ends the
					// timer's background thread.
					exitTimer.cancel();
					MainActivity.getInstance().runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	// Passing true moves the task back even when this activity is not the
					    	// task's root.
					    	MainActivity.getInstance().moveTaskToBack(true);
					    }
					});
				}
			}, 100);
		}
		catch (NullPointerException e) { e.printStackTrace(); }
	}
	
	/**		
	 *		Update content	
	 */
	protected void updateContent() {
		// analyze and display startup content
		switch(Connectivity.getInstance().getStatus()) {
	
		// initializing
		case DataActivity.Status.Unknown:
			// Progress text only replaces a startup panel; if the main panel or any other panel is
			// on top, the screen is left alone.
			if (isShowingStartupPanel()) 
				showProgressPanel("");
			break;
	
		// check connectivity
		case DataActivity.Status.Loading:
			if (isShowingStartupPanel()) 
				showProgressPanel("Checking Internet connection...");
			break;
	
		// proceed with startup flow
		default:
			
			// show main panel if stored data is available
			if (Environments.getInstance().isStorageSucceeded() 
					&& Configs.getInstance().isStorageSucceeded() 
					&& GameEvents.getInstance().isStorageSucceeded() 
					&& mainPanelAllowed) 
				showMainPanel();
			// With stored environment, config and event data, the main panel can appear before the
			// network gates below finish. Trace: a config error sets the flag false; the next pass
			// skips showMainPanel, sets it true here, and if the error repeats it is set false
			// again.
			mainPanelAllowed = true;
			
			// analyze environment
			if (Environments.getInstance().getEnvironmentName() == null) {
				// No environment chosen yet: online shows the picker, offline shows an error;
				// either way the early main panel is blocked and the switch is left.
				if (Connectivity.getInstance().isOnline()) showEnvironmentsPanel();
				else showStatusPanel("Unable to reach Harbor Field service, check your internet connection and try again");
				mainPanelAllowed = false;
				break;
			}
	
			// analyze environment
			switch(Environments.getInstance().getStatus()) {
			
			// This switch and the user, config and event switches below share one pattern: 0 and 2
			// keep or show a progress panel and return, 3 lets the flow go on, 4 shows an error
			// panel and blocks the early main panel. Any other value also falls through to the
			// next check.
			case  0:			
				if (isShowingStartupPanel()) 
					showProgressPanel("");
				return;
			
			case  2:			
				if (isShowingStartupPanel()) 
					showProgressPanel("Loading environment...");
				return;
				
			case  3:			
				// Only the DEMO target adds a check here; every other target continues straight to
				// the version checks.
				switch (BuildConfig.APP_TARGET) {
				case DEMO:
					// The dialog needs a startup panel on top and a "switch_mode" content panel in
					// the config.
					if (isShowingStartupPanel() && Configs.getInstance().getConfig().getContentPanel("switch_mode") != null) {
						Settings settings = Settings.getInstance();
						String uiConfigSpecialMode = settings.UIConfigSpecialModeValue();
						String uiConfigDefualtMode = settings.getUIConfigDefaultMode();
						
						// Opens the credential dialog when no special mode value is stored, or
						// when the stored default mode equals it, and no dialog is pending.
						// Example: special "x" with default "x" opens it; special "x" with default
						// null does not.
						if (uiConfigSpecialMode == null || (uiConfigDefualtMode != null && uiConfigDefualtMode.equals(settings.UIConfigSpecialModeValue())))
							if (!isInSpecialAuthMode)
								showCCProtectionMessage();
					}
					break;
				default:
					break;
				}
				break;
				
			case  4:				
				showStatusPanel("Unable to reach service, check your internet connection and try again");
				mainPanelAllowed = false;
				return;
			}
	
			// analyze current application version
			String requiredVersion = Environments.getInstance().getEnvironment().getRequiredVersion();
			String currVersion = getContext().getResources().getString(R.string.app_version);
			// A positive result from compareVersion(current, required) shows a status panel with
			// only an upgrade button, since the skip text is null, and leaves the switch.
			int reqVersionCmp = Utils.Str.compareVersion(currVersion, requiredVersion);
			if (reqVersionCmp > 0) {
				String appName =  getResources().getString(R.string.app_name);
				String displayStr = String.format("This %s app version %s requires an upgrade to Version %s or later.", appName, currVersion, requiredVersion);
				String upgradeStr = Environments.getInstance().getEnvironment().getUpgrateButtonText();
				showStatusPanel(displayStr, upgradeStr, null);
				mainPanelAllowed = false;
				break;
			}
							
			// analyze latest version
			String latestVersion = Environments.getInstance().getEnvironment().getLatestVersion();
			currVersion = getContext().getResources().getString(R.string.app_version);
			// The optional-update prompt shows only when the latest version differs from both the
			// running version and the last skipped version. onSkip stores that latest version, so
			// the prompt stays away until the environment reports a different latest version.
			boolean isAppVersionEqualsToLatest = (Utils.Str.compareVersion(latestVersion, currVersion) == 0);
			String reportedAvailAppVersion = Settings.getInstance().getReportedAvailAppVersion();
			boolean reportedVersionIsLatest = (Utils.Str.compareVersion(latestVersion, reportedAvailAppVersion) == 0);
			if (!isAppVersionEqualsToLatest && !reportedVersionIsLatest) {
				String appName =  getResources().getString(R.string.app_name);
				String displayStr = 
						String.format("This %s app version %s has newer version %s available.", appName, currVersion, latestVersion);
				String upgradeStr = Environments.getInstance().getEnvironment().getUpgrateButtonText();
				String skipStr = Environments.getInstance().getEnvironment().getSkipButtonText();
				// Both buttons are wired here, so m_StatusPanelListener receives onUpgrade or
				// onSkip.
				showStatusPanel(displayStr, upgradeStr, skipStr);
				mainPanelAllowed = false;
				break;
			}
	
			// analyze authentication status
			switch(User.getInstance().getStatus()) {
			
			case  0:			
				if (isShowingStartupPanel()) 
					showProgressPanel("");
				return;
			
			case  2:			
				if (isShowingStartupPanel()) 
					showProgressPanel("Authenticating...");
				return;
				
			case  3:			
				// do nothing
				break;
				
			case  4:				
				showStatusPanel("Authentication failed");
				mainPanelAllowed = false;
				return;
			}
	
			
			// analyze configuration
			switch(Configs.getInstance().getStatus()) {
			
			case  0:			
				if (isShowingStartupPanel()) 
					showProgressPanel("");
				return;
			
			case  2:			
				if (isShowingStartupPanel()) 
					showProgressPanel("Loading configuration...");
				return;
				
			case  3:			
				// do nothing 
				break;
				
			case  4:				
				showStatusPanel("Unable to reach service, check your internet connection and try again (config)");
				mainPanelAllowed = false;
				return;
			}
	
			// analyze game status
			switch(GameEvents.getInstance().getStatus()) {
			
			case  0:			
				if (isShowingStartupPanel()) 
					showProgressPanel("");
				return;
			
			case  2:			
				if (isShowingStartupPanel()) 
					showProgressPanel("Loading Events Data...");
				return;
				
			case  3:			
				// do nothing 
				break;
				
			case  4:				
				showStatusPanel("Unable to reach service, check your internet connection and try again (config)");
				mainPanelAllowed = false;
				return;
			}
	
			// success
			showMainPanel();
			// Runs on every successful pass but recolors the background only once, guarded by
			// m_AppBackgroundImageCleared.
			clearActivityBackgroundImage();
			
			// check for launch uri or GCM message
			if (m_LaunchUri != null) {
				// Only one pending item is handled per pass, in the order URI, push message,
				// picture flag. A message waiting behind a URI is handled on the next successful
				// pass. Each field is nulled after dispatch so repeated status callbacks do not
				// replay it.
				processLaunchUri(m_LaunchUri);
				m_LaunchUri = null;
			}
			else if (m_GCMMessage != null) {
				processGCMMessage(m_GCMMessage);
				m_GCMMessage = null;		
			}
			else if (MainActivity.getInstance().getPicSet()) {
				// setPicSet is called on the activity before processPicSet runs.
				MainActivity.getInstance().setPicSet();				
				processPicSet();
			}
			break;
		}
	}
	
	/**		
	 *		Show Environment Panel	
	 */
	protected void showEnvironmentsPanel() {
		// analyze existing panel
		ContentPanel cPanel  = getRootPanel();
		// Returns early if the picker is already root; otherwise init installs a new picker with
		// the selection listener.
		if (cPanel != null && cPanel instanceof EnvironmentsPanel)
			return;
		
		// create and show new panel
		init(new EnvironmentsPanel(getContext(), m_EnvironmentsPanelListener));
	}

	/**		
	 *		Show progress panel with given title	
	 */
	protected void showProgressPanel(String title) {
		// analyze existing panel
		ContentPanel cPanel  = getTopPanel();
		// Reuses a status panel already on top, so repeated progress updates change its text
		// instead of stacking new panels.
		if (cPanel != null && cPanel instanceof StatusPanel)
			((StatusPanel)cPanel).setProgressContent(title);
		else {
			StatusPanel pPanel = new StatusPanel(getContext());
			pPanel.setProgressContent(title);
			push(pPanel, false);
		}
	}
	
	/**		
	 *		Show offline panel	
	 */
	protected void showOfflinePanel() {
		// analyze existing panel
		ContentPanel cPanel  = getRootPanel();
		// Same reuse check as showEnvironmentsPanel, applied to OfflinePanel as root.
		if (cPanel != null && cPanel instanceof OfflinePanel)
			return;

		// create and show new panel
		init(new OfflinePanel(getContext()));
	}
	
	/**		
	 *		EnvironmentsPanel listener	
	 */
	EnvironmentsPanel.Listener m_EnvironmentsPanelListener = new EnvironmentsPanel.Listener () {
		// Only stores the chosen name; this frame reacts to Environments only through
		// m_DataActivityListener callbacks.
		public void onEnvironmentSelected(String name) { 
			Environments.getInstance().setEnvironmentName(name);
		}
	};

	/**		
	 *		Show status panel with given title	
	 */
	protected void showStatusPanel(String title) {
		// Plain message with neither an upgrade nor a skip button.
		showStatusPanel(title, null, null);
	}
	
	/**		
	 *		Show status panel with given title	
	 */
	protected void showStatusPanel(String title, String upgradeStr, String skipStr) {
		// analyze existing panel
		ContentPanel cPanel  = getTopPanel();
		// The listener and buttons are wired only when at least one button text is given. The same
		// choice is made whether the top status panel is reused or a new one is pushed.
		if (cPanel != null && cPanel instanceof StatusPanel) {
			StatusPanel pPanel = (StatusPanel)cPanel;
			if (upgradeStr == null && skipStr == null)
				pPanel.setStatusContent(title);
			else {
				pPanel.setListener(m_StatusPanelListener);
				pPanel.setStatusContent(title, upgradeStr, skipStr);
			}
		}
		else {
			StatusPanel pPanel = new StatusPanel(getContext());
			if (upgradeStr == null && skipStr == null)
				pPanel.setStatusContent(title);
			else {
				pPanel.setListener(m_StatusPanelListener);
				pPanel.setStatusContent(title, upgradeStr, skipStr);
			}
			push(pPanel, false);
		}		
	}

	/**		
	 *		Show main panel		
	 */
	protected void showMainPanel() {
		// check if main panel is already there 
		MainPanel mainPanel = null;
		// Searches the whole stack, not just the root, so a main panel lying under other panels is
		// found and popTo brings it back to the top.
		for (int i = 0; i < m_PanelList.size(); i++) {
			ContentPanel cPanel = m_PanelList.get(i);
			if (cPanel instanceof MainPanel) {
				mainPanel = (MainPanel)cPanel;
				break;
			}
		}
		
		// pop to main panel
		if (mainPanel != null) {
			popTo(mainPanel, false);
		}
		// replace current with main panel
		else {
			// let framework service implemented panel to be returned 
			mainPanel = CoreServiceImpl.getInstance().getMainPanel(getContext());			
			// CoreServiceImpl may supply its own main panel; if it returns null the default
			// MainPanel is built, and either becomes the new root via init.
			if (mainPanel == null)
				mainPanel = new MainPanel(getContext());
			init(mainPanel); 
		}
		
	}
	
	/**		
	 *		Process LaunchUri
	 */
	protected void processLaunchUri(Uri launchUri) {
		// A null URI gives a null host; the profile module is notified asynchronously in every
		// case.
		String host = (launchUri != null)? launchUri.getHost() : null;
		// notify Profile flow
		MessageDispatcher.getInstance().notifyModuleForEventAsync("vnprofile", "process_launch_uri", launchUri, null);
		
		int commandId = MainPanel.CommandEntry.Unknown;
		if(host != null ){
			// The loop stops at the first resource host that matches ignoring case and whose
			// getHostAction result is not Unknown. A resource lookup failure is swallowed for that
			// entry only.
			int[] hosts = {R.string.launch_host_tickets ,R.string.launch_host_parking,R.string.launch_host_profile, R.string.launch_host_menu, R.string.launch_host_web, R.string.launch_host_instagram, R.string.launch_host_flickr, R.string.launch_host_tm_account};
			for(int i = 0 ; i < hosts.length; i++ ){
				try{
					String hostName =  getContext().getResources().getString(hosts[i]);
					if(hostName.equalsIgnoreCase(host)) {
						int tmp = getHostAction(host);
						if (tmp != MainPanel.CommandEntry.Unknown) {
							commandId = tmp;
							break;
						}
					}
					
				}catch(Exception e){
					
				}
			}
		}
		
		// post parameterized command to main panel
		MainPanel mainPanel = getMainPanel();
		// A host that matched no known resource falls back to the main panel's own host lookup
		// through getCommandEntry.
		if(MainPanel.CommandEntry.Unknown != commandId) {
			if (mainPanel != null)
				mainPanel.setCommand(commandId, launchUri, null, false);
		}else{//if commandId doesn't set, get a commandEntry 
			int commentEntryId = mainPanel.getCommandEntry(host);
			if (mainPanel != null)
				mainPanel.setCommand(commentEntryId, launchUri, null, false);
		}
	}
	
	/**
	 * 		map launch host to main panel command id, 0 if unknown
	 */
	private int getHostAction(String host){
		// Compares the host against each resource string with case-sensitive equals, first match
		// wins. Two hosts share ProfileAccounts. A missing resource is logged and the result stays
		// Unknown.
		int commandId = MainPanel.CommandEntry.Unknown;	
		try {
			if(host.equals(getContext().getResources().getString(R.string.launch_host_tickets)))
				commandId =  MainPanel.CommandEntry.Tickets;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_parking)))
				commandId =  MainPanel.CommandEntry.Parking;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_profile)))
				commandId =  MainPanel.CommandEntry.Profile;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_menu)))
				commandId =  MainPanel.CommandEntry.Menu;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_web)))
				commandId =  MainPanel.CommandEntry.Experience;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_instagram)) ||
					host.equals(getContext().getResources().getString(R.string.launch_host_flickr)))
				commandId =  MainPanel.CommandEntry.ProfileAccounts;
			else if(host.equals(getContext().getResources().getString(R.string.launch_host_tm_account)))
				commandId =  MainPanel.CommandEntry.ResetPasswordConfirmation;	
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		return commandId;
}
	
	/**		
	 *		process GCM message		
	 */
	protected void processGCMMessage(String s) {
		// The message is dropped when the root is not a main panel.
		MainPanel mainPanel = getMainPanel();
		if (mainPanel != null)
			mainPanel.setGCMMessage(s);					
	}

	/**		
	 *		set with parameters 		
	 */
	public void setLaunchOptions(Object options) { 
		// A Uri becomes the pending launch URI and a String the pending push message; null or any
		// other type is ignored. updateContent runs at once, so the item is dispatched now if
		// every gate clears, or kept for a later pass.
		if (options != null) {
			if (options instanceof Uri) {
				m_LaunchUri = (Uri)options;					
				updateContent();
			}
			else if (options instanceof String) {
				m_GCMMessage = (String)options;
				updateContent();
			}
		}
	}

	/**		
	 * 		process PIC_SET
	 */
	protected void processPicSet() { 
		// the profile picture widgets listen for user changes
		User.getInstance().notifyUserChanged();
	}

	/*-----------------------------------------------------------------------------------------------------*
	 *                             Status panel implementation	    											
	 *-----------------------------------------------------------------------------------------------------*/

	/**		
	 *		status panel listener		
	 */
	StatusPanel.Listener m_StatusPanelListener = new StatusPanel.Listener() {
		// Opens the environment's store URL with ACTION_VIEW, then logs an analytics event
		// carrying that URL.
		public void onUpgrade(){
			String playStoreUrl = Environments.getInstance().getEnvironment().getPlayStoreUrl();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl));
			getContext().startActivity(browserIntent);
			// Add analytics
			Analytics.getInstance().send(
					Analytics.Categories.NOTIFICATIONS, 
					Analytics.Actions.INVOKE_BROWSER,
					new Analytics.Property[] {
							new Analytics.Property(Analytics.Properties.URL, playStoreUrl),
					});
		}
		
		// Records the latest version as already reported so the optional-update gate passes next
		// time. It then re-arms the early main panel and reruns the flow.
		public void onSkip(){
			String latestVersion = Environments.getInstance().getEnvironment().getLatestVersion();
			Settings.getInstance().setReportedAvailAppVersion(latestVersion);
			mainPanelAllowed = true;
			updateContent();
		}

	};

	
	/*-----------------------------------------------------------------------------------------------------*
	 *                             Utility functions	    											
	 *-----------------------------------------------------------------------------------------------------*/

	
	/** 
	 * 		Replace activity background image with background color
	 */
	protected void clearActivityBackgroundImage() {
		// m_BackgroundColor comes from the stack superclass; the flag keeps this a one-time
		// change.
		if (!m_AppBackgroundImageCleared) {
			View rootView = getRootView();
			rootView.setBackgroundColor(m_BackgroundColor);
			m_AppBackgroundImageCleared = true;
		}
	}
	
	/**
	 *		indication of showing startup panel	
	 */
	private boolean isShowingStartupPanel() {
		// A null top counts as a startup state, so progress panels can be pushed onto an empty
		// stack.
		ContentPanel cPanel = getTopPanel();
		return (cPanel == null || cPanel instanceof StatusPanel || cPanel instanceof EnvironmentsPanel);
	}
	
	/**
	 * Builds a non-cancelable dialog with email and password fields. OK passes both to outhCanopy,
	 * as empty strings when text is null; Cancel only clears isInSpecialAuthMode so a later
	 * updateContent can show the dialog again.
	 */
	private void showCCProtectionMessage(){

		isInSpecialAuthMode = true;
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		String message = String.format("Purchase Protection");
		alert.setTitle(message);
		alert.setCancelable(false);
		
		final EditText emailInput = new EditText(getContext());
		final EditText passInpit = new EditText(getContext());
		
		LinearLayout l = new LinearLayout(getContext());
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(emailInput);
		l.addView(passInpit);
		
		emailInput.setHint("Email");
		passInpit.setHint("Password");
		
		alert.setMessage("Please enter your Canopy Username and Password");
		
		passInpit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT);		
		
		alert.setView(l);

		alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable pass = passInpit.getText();
				Editable email = emailInput.getText();
				String password = "";
				String mail = "";
				
				if (pass != null)
					password = pass.toString();
				if (email != null)
					mail = email.toString();
				outhCanopy(mail, password);
			}		
 
		});

		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					isInSpecialAuthMode = false;			}
		});
		alert.show();
	}
	
	private void outhCanopy(String mail, String pass){
		
		CyneTorLog.d("outhCanopy", mail);		
		// The whole body is skipped while an earlier request is still pending.
		if (m_CanopyAuthRequest == null ) { 
				    JSONObject params = null;
					try {
						params = new JSONObject().put("password", pass).put("email", mail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String url  = Environments.getInstance().getEnvironment().getCanopyHost() + "internal/v1/auth";
					if (!url.contains("https"))
						url = url.replace("http", "https");
					
					m_CanopyAuthRequest =  new Http.JsonRequest(Request.Method.POST, url, params.toString(), User.getInstance().getUserAuthProvider(), 
							new Response.Listener<Http.ObjectQueryResponse>() {
							    @Override
							    public void onResponse(Http.ObjectQueryResponse response) {
							    	 // Clearing the field first allows another attempt whatever
							    	 // the outcome.
							    	 m_CanopyAuthRequest = null;
							    	if (response != null) {
								    	 // On code 200 only a JSON "success" of true opens the
								    	 // switch-mode content; a false or missing flag does
								    	 // nothing.
								    	 if (response.getResponseCode() == 200 ) {
								    		 if (response.getObject() != null) {
								    			 boolean success =  response.getObject().optBoolean("success", false);
								    			 if (success)
								    				 showSwitchMode();
								    			 
								    		 }
								    	 }
								    	 else {
								    		 // Other codes toast the body's error_message, or this
								    		 // default text if the body is not JSON; a null body
								    		 // shows nothing.
								    		 String errorMessage = "Invalid Canopy credentials";
								    		 if (response.getString() != null) {
								    			 JSONObject tmp = null;
													try {
														tmp = new JSONObject(response.getString());
													} catch (JSONException e) {
														e.printStackTrace();
													}
												errorMessage = (tmp != null)?  tmp.optString("error_message", errorMessage) : errorMessage;
												Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
											}
								    	 }
							    	}
							    }}); 
					
					Requests.getInstance().getQueue().add(m_CanopyAuthRequest);
					// Cleared as soon as the request is queued, before any response arrives.
					isInSpecialAuthMode = false;
		}
	}
	private void showSwitchMode(){
		// Asks the main panel to handle a "widgets_panel" action whose content_source is
		// "switch_mode".
		JSONObject action = new JSONObject();
		try {
			action.put("content_source", "switch_mode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getMainPanel().processCommandAction("widgets_panel", action, null);
	}

	
	/*-----------------------------------------------------------------------------------------------------*
	 *                             Support functions	    											
	 *-----------------------------------------------------------------------------------------------------*/
	

	/** 
	 * 		Monitoring data status changes for entire application
	 */
	DataActivity.Listener m_DataActivityListener = new DataActivity.Listener() {
		
		// called when status changes				
		public void onStatusChanged() { updateContent(); }
	};
	
	

}
