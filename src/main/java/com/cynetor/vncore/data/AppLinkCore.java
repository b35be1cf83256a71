/*
 * Fetches the list of partner apps from the current environment's app-link server, requests an
 * app-link token for a chosen partner bundle, and launches that partner app with the token, or
 * opens its store listing when it is not installed. Requests go out only when the Environments
 * status is Succeeded. Otherwise getAppLinkToken sets m_isWaitingOnEnvironments, and either the
 * environment listener or the partner response later retries with the stored m_srcBundle. activate
 * registers that listener and loads partners, and deactivate unregisters it. Listeners are
 * notified by method name with onGetPartnersComplete and onAppLInkPartnerComplete.
 */
package com.cynetor.vncore.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.cynetor.vncore.data.http.Http;
import com.cynetor.vncore.data.http.OAuthJsonObjectRequest;
import com.cynetor.vncore.data.http.Requests;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class helps deal with AppLink.
 * 
 */
public class AppLinkCore extends DataActivity {
	
	/**
	 * Set true only when linkWithPartnerApp starts the partner activity; activate, deactivate and
	 * clear reset it to false.
	 */
	public boolean hasRecentlyLinked = false;

	//Static
	private static final String ENDPOINT_PARTNERS = "partners";
	private static final String ENDPOINT_TOKEN = "token/app_link_token.json.enc";
	/**
	 * Combined with the last dot-separated segment of the bundle id to form m_srcApp, the URI
	 * scheme of the launch intent; for "com.example.venue" that gives "VNAppLinkvenue".
	 */
	private static final String APPLINK_PREPEND ="VNAppLink"; 
	
	//Singleton
	protected static AppLinkCore g_instance = null;
	/**
	 * Replaces any earlier instance; getInstance returns null until this runs and again after
	 * clearInstance.
	 */
	public static AppLinkCore initInstance(Context context) {
		g_instance = new AppLinkCore(context);
		return g_instance;
	}
	public static void clearInstance() {
		g_instance = null;
	}
	public static AppLinkCore getInstance() {
		return g_instance;
	}
	
	//Variables
	private JSONObject m_responseData = null;
	protected Http.JsonRequest m_PartnerRequest;
	protected JsonRequest<?>  m_AppLinkRequest;
	private String m_srcApp;
	private String m_srcBundle;
	/**
	 * True while a token request waits for the environment or partner list; cleared when the
	 * request is retried.
	 */
	private boolean m_isWaitingOnEnvironments = false;
	private AppLinkPartner.List m_partners = new AppLinkPartner.List();
	
	//Listener 
	protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {

		@Override
		public void onStatusChanged() {

			// If a token is pending and partners are loaded, it is requested now. Otherwise
			// partners are reloaded, and their response sends any pending token request.
			if (Environments.getInstance().getStatus() == DataActivity.Status.Succeeded) {
				if (m_isWaitingOnEnvironments && m_partners.size() > 0) {
					m_isWaitingOnEnvironments = false;
					getAppLinkToken(m_srcBundle);
				}
				else {
					getAppPartners();
				}
			}
		}
	};

	public static class Listener extends DataActivity.Listener {
		public void onGetPartnersComplete(AppLinkPartner.List app_link_partners) {}
		public void onAppLInkPartnerComplete(){}
	}
		
	public AppLinkCore(Context context) {
		super(context);
	}

	@Override
	public void activate() {
		super.activate();
		hasRecentlyLinked = false;
		Environments.getInstance().addListener(m_DataListner);
		// Does nothing until the environment has succeeded; the environment listener then triggers
		// the fetch.
		getAppPartners();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		Environments.getInstance().removeListener(m_DataListner);
		m_isWaitingOnEnvironments = false;
		hasRecentlyLinked = false;
	}

	@Override
	public void refresh() {
		super.refresh();
	}

	@Override
	public void clear() {
		super.clear();
		m_isWaitingOnEnvironments = false;
		hasRecentlyLinked = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public String getServerUrl() {
		return Environments.getInstance().getEnvironment().getApplinkBaseUrl();
	}

		public String getStoreUrl() {
		// Uses the bundle from the latest storeBundleIdentifier call; for bundle
		// "com.example.venue" the result is base +
		// "partners/store?bundleid+com.example.venue;user_uuid+" + the user's UUID.
		return getServerUrl() + ENDPOINT_PARTNERS + "/store?bundleid+" + m_srcBundle + ";user_uuid+" + User.getInstance().getUserUUID();
	}
	public AppLinkPartner.List getPartnerList() {
		return m_partners;
	}
	public void getAppPartners() {
		if (Environments.getInstance().getStatus() == DataActivity.Status.Succeeded) {
			m_PartnerRequest = new Http.JsonRequest(getServerUrl() + ENDPOINT_PARTNERS, new Response.Listener<Http.ObjectQueryResponse>() {

				@Override
				public void onResponse(Http.ObjectQueryResponse response) {
					m_PartnerRequest = null;
					// fromJSON returns null when the response carries no list; an empty list is
					// kept instead.
					AppLinkPartner.List partners = AppLinkPartner.List.fromJSON(response.getList());
					m_partners = partners != null ? partners : new AppLinkPartner.List();
					notifyListeners("onGetPartnersComplete", m_partners);
					// A token requested before partners arrived is sent only now, because
					// linkWithPartnerApp needs lookupPartner to find the partner in this list.
					if (m_isWaitingOnEnvironments) {
						m_isWaitingOnEnvironments = false;
						getAppLinkToken(m_srcBundle);
					}
				}
			});
	
			Requests.getInstance().getQueue().add(m_PartnerRequest);
		}
	}

	/**
	 * Matches on either url scheme or bundle id and returns the first match in server order, or
	 * null when none matches.
	 */
	public AppLinkPartner lookupPartner(String bundle) {
		AppLinkPartner foundPartner = null;
		for (AppLinkPartner partner : m_partners) {
			if (partner.urlScheme.equals(bundle) || partner.bundleId.equals(bundle)) {
				foundPartner =  partner;
				break;
			}
		}
		return foundPartner;
	}

	public void getAppLinkToken(String bundleIdentifier) {
		getAppLinkToken( bundleIdentifier, null, false);
	}

	/**
	 * The bundle is stored before the environment check so a deferred retry can reuse it. That
	 * retry goes through the one-argument overload, so extras and isOriginator are not carried
	 * over. With no auth provider nothing is sent and no listener is notified.
	 */
	public void getAppLinkToken(String bundleIdentifier, final HashMap<String, String>extras, final Boolean isOriginator) {

		storeBundleIdentifier(bundleIdentifier);
		if (Environments.getInstance().getStatus() == DataActivity.Status.Succeeded) {
			
			User user = User.getInstance();
			if ( user.getUserAuthProvider() != null) {

					m_AppLinkRequest = new OAuthJsonObjectRequest(getServerUrl() + ENDPOINT_TOKEN + "?bundleid="+bundleIdentifier,
							user.getUserAuthProvider(),
							new Response.Listener<JSONObject> () {
								@Override
								public void onResponse(JSONObject response) {
									m_AppLinkRequest = null;
									m_responseData =  response;
									// The token is the "data" string; a missing key throws
									// JSONException, which is only printed, and listeners are
									// notified on success, failure and error alike.
									if (m_responseData != null) {
										try {
											String data =  m_responseData.getString("data");
											if (data != null) {
												linkWithPartnerApp(data, extras, isOriginator);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}	
									}
									notifyListeners("onAppLInkPartnerComplete");
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									m_AppLinkRequest = null;
									notifyListeners("onAppLInkPartnerComplete");
								}
							});

					Requests.getInstance().getQueue().add(m_AppLinkRequest);
			}
		}
		else {
			m_isWaitingOnEnvironments = true;
		}
	}

	private void storeBundleIdentifier(String bundleIdentifier) {
		
		m_srcBundle = bundleIdentifier;
		// split takes a regex, so the dot is escaped; a bundle without dots yields the whole
		// string as the suffix.
		String [] splitme = bundleIdentifier.split("\\.");
		
		m_srcApp =  APPLINK_PREPEND+ splitme[splitme.length-1];  
	}

	public void linkWithPartnerApp(String appLinkToken) {

		linkWithPartnerApp(appLinkToken, null, false);
	}
	public void linkWithPartnerApp(String appLinkToken, HashMap<String, String>extras, Boolean isOriginator) {

		Uri appBundle = Uri.parse(m_srcApp+"://applink");
		// The partner is found by the stored bundle, not by the token, so m_srcBundle must already
		// be set by getAppLinkToken or an earlier call.
		AppLinkPartner p = lookupPartner(m_srcBundle);
		if (p == null) {
			Log.e("VNAppLink", "No Partner App");
			return;
		}
		
		// The action is the partner bundle id plus ".AppLink.SDK", the data URI is
		// "<m_srcApp>://applink", and setPackage limits delivery to the partner's package.
		Intent intent = new Intent(p.bundleId+".AppLink.SDK", appBundle);
		intent.setPackage(p.bundleId);
		intent.putExtra("token", appLinkToken);
		intent.putExtra("base_url", getStoreUrl());
		if (isOriginator) {
			intent.putExtra("VNOriginationKey", "VN");
		}
		// Extras are added after the fixed ones, so an extras key "token" or "base_url" overwrites
		// those values.
		if (extras != null ) {
			for (Map.Entry<String, String> entry : extras.entrySet()) {
			    intent.putExtra(entry.getKey(), entry.getValue());
			}
		}


		// Resolving first means startActivity is called only when some activity accepts the
		// intent. FLAG_ACTIVITY_NEW_TASK is needed because m_Context may not be an Activity.
		List<ResolveInfo> resolveList = m_Context.getPackageManager().queryIntentActivities(intent, 0);
		boolean isIntentSafe = resolveList.size() > 0;

		if (isIntentSafe) {
			Log.e("VNAppLink", "Venue App Partner Exists...Linking...");
			hasRecentlyLinked = true;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Context.startActivity(intent);
		}
		else {
			Log.e("VNAppLink", "No Partner App");
			if (p != null) {
				try {
					// Tries the market: scheme first; if no app handles it, the
					// ActivityNotFoundException falls back to the web store page for the same
					// package.
					m_Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+p.bundleId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (ActivityNotFoundException anfe) {
					m_Context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+p.bundleId)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}
	}
	
    /**
     * Handles an incoming intent whose data host is "applink" by reading "applink_bundle_id" and
     * requesting a token through the singleton instance, not necessarily this object.
     */
    public void doIntent(Intent intent) {
    	String scheme = intent.getScheme();
    	if (scheme != null ) {
			if (intent.getData().getHost().equals("applink")) {
				
				String bundleid = intent.getStringExtra("applink_bundle_id");
				if (bundleid != null) {
					AppLinkCore.getInstance().getAppLinkToken(bundleid);
				}
				
			}
		}
	}
}
