/*
 * Picks how to start navigation toward a route. createInitialPanel fills in a route spec from its
 * parameter, resolves an origin from a configured static point or the device's last location, then
 * tries each requested target in order: external map apps, the browser, or this app's own screens.
 * The first target that succeeds ends the search. The panel itself shows a header over a content
 * area with an optional centred status message and progress spinner, which subclasses toggle
 * through showStatus and showProgress. Static helpers map maneuver and vehicle names to icons and
 * report navigation requests to analytics.
 */
package com.cynetor.stadium.ui.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class NavPanel extends ContentPanel {
	// Members
	protected BaseView m_ContentLayer;
	/**
	 * Null whenever no status is shown; showStatus creates, updates or removes it, and
	 * doLayoutContent skips it while null.
	 */
	protected TextView m_StatusText;
	/**
	 * Null whenever no spinner is shown, which is what hasProgress reports.
	 */
	protected ProgressBar m_ProgressBar;

	// Construction
	public static ContentPanel createInitialPanel(Context context, Object param) {
		// Get routeSpec
		Navigation.RouteSpec routeSpec = null;
		// Stays null unless the parameter is JSON, so a RouteSpec parameter always falls back to
		// the native panel below.
		ArrayList<String> targets = null;
		if (param != null) {
			if (param instanceof Navigation.RouteSpec) {
				routeSpec = (Navigation.RouteSpec) param;
			} else if (param instanceof JSONObject) {
				JSONObject objParam = (JSONObject) param;
				routeSpec = new Navigation.RouteSpec(objParam);
				targets = getTargets(objParam);
			}
		}
		// A missing or unrecognised parameter still yields an empty spec, so the origin lookup and
		// target loop always have an object to fill.
		if (routeSpec == null)
			routeSpec = new Navigation.RouteSpec();
		// Get origin
		if (routeSpec.getOrigin() == null) {
			// A static origin from settings takes precedence over the device location, which is
			// only consulted if this string gives no coordinates.
			LatLng coords =
					Navigation.Coords.fromString(Settings.getInstance()
							.getNavigationStaticOrigin());
			if (coords != null)
				routeSpec.setOrigin(new Navigation.Location(coords));
		}
		if (routeSpec.getOrigin() == null) {
			android.location.Location location =
					Navigation.Data.getInstance().getLocation();
			if (location != null) {
				routeSpec.setOrigin(new Navigation.Location(new LatLng(location
						.getLatitude(), location.getLongitude())));
			}
		}
		// Check location
		if (routeSpec.getOrigin() != null) {
			// With no targets given, the in-app native flow is the only one tried.
			if (targets == null || targets.size() == 0) {
				targets = new ArrayList<String>();
				targets.add("native");
			}
			boolean promptGoogleMapsEnabled = false;
			// Targets are tried in list order and the first that opens returns null, because an
			// external app took over and no panel is needed. For example, ["google-maps",
			// "native"] with Maps disabled falls through to the native panel.
			for (String target : targets) {
				if (target.equalsIgnoreCase("google-maps")) {
					if (openGoogleMaps(context, routeSpec))
						return null;
					// Remembers that the Maps app was wanted but not enabled, so the user can be
					// prompted only if no later target succeeded.
					promptGoogleMapsEnabled = true;
				} else if (target.equalsIgnoreCase("google-maps-web")) {
					if (openGoogleMapsOnWeb(context, routeSpec))
						return null;
				} else if (target.equalsIgnoreCase("google-maps-web-panel")) {
					// Opens the installed Maps app just as "google-maps" does, but a failure here
					// does not set the prompt flag.
					if (openGoogleMaps(context, routeSpec))
						return null;
				} else if (target.equalsIgnoreCase("apple-maps")) {
					// Not available on Android
				} else if (target.equalsIgnoreCase("native")) {
					ContentPanel panel =
							createInitialNativePanel(context, routeSpec);
					if (panel != null)
						return panel;
				}
			}
			// Reached only when every target failed, so the enable-Maps dialog never appears after
			// a route has been opened.
			if (promptGoogleMapsEnabled)
				promptEnableGoogeMaps(context);
		} else {
			// A routes count of -1 keeps the routes property out of the analytics event.
			logAnalytics(routeSpec,
					"Current location not available", -1);
			Toast.makeText(context,
					"Failed to retrieve current location", Toast.LENGTH_SHORT)
					.show();
		}
		return null;
	}

	/**
	 * Builds the list from the Android-specific keys first and the generic keys second, so
	 * platform entries are tried before shared ones. Within each pair, the single-value key is
	 * read only when the list key is absent.
	 */
	private static ArrayList<String> getTargets(JSONObject objParam) {
		ArrayList<String> allTargets = new ArrayList<String>();
		ArrayList<String> androidTargets =
				Utils.JSON.optStringList(objParam, "targets-android", null);
		if (androidTargets == null) {
			String androidTarget =
					Utils.JSON.optString(objParam, "target-android", null);
			if (androidTarget != null) {
				androidTargets = new ArrayList<String>();
				androidTargets.add(androidTarget);
			}
		}
		if (androidTargets != null)
			allTargets.addAll(androidTargets);

		ArrayList<String> targets =
				Utils.JSON.optStringList(objParam, "targets", null);
		if (targets == null) {
			String target = Utils.JSON.optString(objParam, "target", null);
			if (target != null) {
				targets = new ArrayList<String>();
				targets.add(target);
			}
		}
		if (targets != null)
			allTargets.addAll(targets);

		return allTargets;
	}

	/**
	 * Returns a panel that shows a message when Play Services are unavailable. Otherwise it
	 * returns the screen for the first missing part of the route, checked in this order: travel
	 * mode, transit time (transit only, where 0 means unset), destination, and finally the routes
	 * themselves.
	 */
	public static ContentPanel createInitialNativePanel(Context context,
			Navigation.RouteSpec routeSpec) {
		// Check Google Play Services
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (result != ConnectionResult.SUCCESS) {
			// Passes the Play Services result code to the main activity before the status panel is
			// returned.
			MainActivity.getInstance().updatePlayServices(result);
			String status = "Google Play Services\nnot available";
			logAnalytics(routeSpec, status, -1);
			return new NavPanel(context, status);
		}
		// Return panel
		if (routeSpec.getTravelMode() == Navigation.TravelMode.Unknown) {
			return new NavTravelModesPanel(context, routeSpec);
		} else if (routeSpec.getTravelMode() == Navigation.TravelMode.Transit
				&& routeSpec.getTransiteTime() == 0) {
			return new NavTransitTimesPanel(context, routeSpec);
		} else if (routeSpec.getDestination() == null) {
			return new NavDestinationsPanel(context, routeSpec);
		} else {
			return new NavRoutesPanel(context, routeSpec);
		}
	}

	/**
	 * Returns true only when the Maps app is enabled and both arguments are non-null. It then
	 * launches an explicit intent for the Maps activity, using the same URI that the web variant
	 * uses.
	 */
	private static boolean openGoogleMaps(Context context,
			Navigation.RouteSpec routeSpec) {
		// Check if maps is enabled
		boolean status = false;
		if (Device.SystemSettings
				.isApplicationEnabled("com.google.android.apps.maps")) {
			// Launch maps
			if (context != null && routeSpec != null) {
				String uri = Navigation.getGoogleMapsUriString(routeSpec);
				Intent intent =
						new Intent(android.content.Intent.ACTION_VIEW,
								Uri.parse(uri));
				intent.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				context.startActivity(intent);
				status = true;
			}
		}
		return status;
	}

	/**
	 * Leaves the choice of handler to the system, usually the browser or a Maps app. It returns
	 * false only when an argument is null.
	 */
	private static boolean openGoogleMapsOnWeb(Context context, Navigation.RouteSpec routeSpec) {
		boolean status = false;
		// Launch maps
		if (context != null && routeSpec != null) {
			String uri = Navigation.getGoogleMapsUriString(routeSpec);
			Intent intent =
					new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			context.startActivity(intent);
			status = true;
		}
		return status;
	}


	/**
	 * The Ignore button just cancels the dialog, while the Settings button opens the Maps app's
	 * detail page in system settings.
	 */
	private static void promptEnableGoogeMaps(Context context) {
		final AlertDialog messageAlert =
				new AlertDialog.Builder(context).create();
		messageAlert.setTitle("Google Maps Disabled");
		messageAlert.setMessage("Please enable Google Maps from Settings.");
		messageAlert.setButton(DialogInterface.BUTTON_NEGATIVE,
				"Ignore", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						messageAlert.cancel();
					}
				});
		messageAlert.setButton(DialogInterface.BUTTON_POSITIVE,
				"Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Device.SystemSettings
								.openApplicationDetailSettings("com.google.android.apps.maps");
					}
				});
		messageAlert.show();
	}

	// ContentPanel - Construction
	public NavPanel(Context context) {
		// The header title comes from remote config content and falls back to the built-in string
		// when the key is missing.
		super(context);
		// Create layers
		m_HeaderBar =
				ContentPanel.HeaderBar.create(this, Configs.getInstance().getConfig()
						.getContentString("panel_title_navigation",
								"Getting to Levi's\u00AE Stadium"));
		m_ContentLayer = BaseView.create(this, m_BackgroundColor);
	}

	/**
	 * Used for error panels such as the Play Services one, where the only content is the message.
	 */
	public NavPanel(Context context, String status) {
		this(context);
		// Set status
		showStatus(status);
	}

	// ContentPanel - Layout
	@Override
	protected void doLayout(int width, int height) {
		// The header takes its scaled content height from the top, and the content area gets the
		// rest, clamped at zero so a short panel never gets a negative height.
		int x = 0, y = 0, w = width, h = height;
		// Header layer
		int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x, y, x + w, y + headerHeight);
		y += headerHeight;
		h = Math.max(h - headerHeight, 0);

		// Content layer
		doLayoutContent(x, y, w, h);
	}

	/**
	 * Subclasses can override this to place their own content below the header. The status text
	 * and spinner are both centred in the same area, so they overlap when shown together.
	 */
	protected void doLayoutContent(int x, int y, int w, int h) {
		m_ContentLayer.layout(x, y, x + w, y + h);
		if (m_StatusText != null) {
			// Width is limited to three quarters of the area so the wrapped message keeps side
			// margins. A height spec of 0 means unspecified, letting the text take its natural
			// height.
			m_StatusText.measure(
					View.MeasureSpec.makeMeasureSpec(w * 3 / 4, View.MeasureSpec.AT_MOST),
					0);
			int sW = m_StatusText.getMeasuredWidth();
			int sH = m_StatusText.getMeasuredHeight();
			// Centring example: with w=800, h=1000 and measured text of 600x100, the text lands at
			// x+100, y+450.
			int sX = x + (w - sW) / 2;
			int sY = y + (h - sH) / 2;
			m_StatusText.layout(sX, sY, sX + sW, sY + sH);
		}
		if (m_ProgressBar != null) {
			// The bar is measured unconstrained and then enlarged by half, so a 48px spinner is
			// laid out at 72px square.
			m_ProgressBar.measure(0, 0);
			int pW = 3 * m_ProgressBar.getMeasuredWidth() / 2;
			int pH = 3 * m_ProgressBar.getMeasuredHeight() / 2;
			int pX = x + (w - pW) / 2;
			int pY = y + (h - pH) / 2;
			m_ProgressBar.layout(pX, pY, pX + pW, pY + pH);
		}
	}

	// NavPanel - Status
	protected CharSequence getStatus() {
		return (m_StatusText != null ? m_StatusText.getText() : null);
	}

	/**
	 * Covers three cases: creating the label on the first non-null status, removing it on null,
	 * and replacing its text otherwise. A null status with no label only triggers a relayout.
	 */
	protected void showStatus(String status) {
		// Status text
		if (m_StatusText == null && status != null) {
			m_StatusText =
					Utils.Label.create(this, status, 24, 0xFF191919,
							Font.Style.Book, Gravity.CENTER, true);
		} else if (m_StatusText != null && status == null) {
			removeView(m_StatusText);
			m_StatusText = null;
		} else if (m_StatusText != null && status != null) {
			m_StatusText.setText(status);
		}
		// Needed so doLayoutContent re-measures and re-centres the label after its text or
		// presence changes.
		requestLayout();
		return;
	}

	protected boolean hasProgress() {
		return (m_ProgressBar != null);
	}

	/**
	 * Showing a spinner that already exists keeps the existing one, and hiding detaches it from
	 * the panel.
	 */
	protected void showProgress(boolean progress) {
		// Progress bar
		if (m_ProgressBar == null && progress) {
			m_ProgressBar = Utils.Progress.create(this);
		} else if (m_ProgressBar != null && !progress) {
			removeView(m_ProgressBar);
			m_ProgressBar = null;
		}
		requestLayout();
		return;
	}

	// NavPanel - Utility
	public static int getManeuverIconId(String maneuver) {
		// Matching ignores case. Null or unknown maneuvers get the placeholder icon, so callers
		// always receive a drawable id.
		if (maneuver != null) {
			if (maneuver.equalsIgnoreCase("ferry-train"))
				return R.drawable.navigation_maneuver_ferry_train;
			else if (maneuver.equalsIgnoreCase("ferry"))
				return R.drawable.navigation_maneuver_ferry;
			else if (maneuver.equalsIgnoreCase("fork-left"))
				return R.drawable.navigation_maneuver_fork_left;
			else if (maneuver.equalsIgnoreCase("fork-right"))
				return R.drawable.navigation_maneuver_fork_right;
			else if (maneuver.equalsIgnoreCase("merge"))
				return R.drawable.navigation_maneuver_merge;
			else if (maneuver.equalsIgnoreCase("ramp-left"))
				return R.drawable.navigation_maneuver_ramp_left;
			else if (maneuver.equalsIgnoreCase("ramp-right"))
				return R.drawable.navigation_maneuver_ramp_right;
			else if (maneuver.equalsIgnoreCase("roundabout-left"))
				return R.drawable.navigation_maneuver_roundabout_left;
			else if (maneuver.equalsIgnoreCase("roundabout-right"))
				return R.drawable.navigation_maneuver_roundabout_right;
			else if (maneuver.equalsIgnoreCase("straight"))
				return R.drawable.navigation_maneuver_straight;
			else if (maneuver.equalsIgnoreCase("turn-left"))
				return R.drawable.navigation_maneuver_turn_left;
			else if (maneuver.equalsIgnoreCase("turn-right"))
				return R.drawable.navigation_maneuver_turn_right;
			else if (maneuver.equalsIgnoreCase("turn-sharp-left"))
				return R.drawable.navigation_maneuver_turn_sharp_left;
			else if (maneuver.equalsIgnoreCase("turn-sharp-right"))
				return R.drawable.navigation_maneuver_turn_sharp_right;
			else if (maneuver.equalsIgnoreCase("turn-slight-left"))
				return R.drawable.navigation_maneuver_turn_slight_left;
			else if (maneuver.equalsIgnoreCase("turn-slight-right"))
				return R.drawable.navigation_maneuver_turn_slight_right;
			else if (maneuver.equalsIgnoreCase("uturn-left"))
				return R.drawable.navigation_maneuver_uturn_left;
			else if (maneuver.equalsIgnoreCase("uturn-right"))
				return R.drawable.navigation_maneuver_uturn_right;
		}
		return R.drawable.navigation_maneuver_null;
	}

	public static int getVehicleIconId(int vehicleType) {
		// Stays 0 for unmatched vehicle types, so callers get no resource id for them. Several
		// rail and bus variants share one icon.
		int resId = 0;
		switch (vehicleType) {
			case Navigation.Transit.Vehicle.Type.Rail:
				resId = R.drawable.navigation_vehicle_rail;
				break;
			case Navigation.Transit.Vehicle.Type.MetroRail:
				resId = R.drawable.navigation_vehicle_metro;
				break;
			case Navigation.Transit.Vehicle.Type.Subway:
				resId = R.drawable.navigation_vehicle_subway;
				break;
			case Navigation.Transit.Vehicle.Type.Tram:
				resId = R.drawable.navigation_vehicle_tram;
				break;
			case Navigation.Transit.Vehicle.Type.MonoRail:
				resId = R.drawable.navigation_vehicle_monorail;
				break;
			case Navigation.Transit.Vehicle.Type.HeavyRail:
				resId = R.drawable.navigation_vehicle_rail;
				break;
			case Navigation.Transit.Vehicle.Type.CommuterTrain:
				resId = R.drawable.navigation_vehicle_rail;
				break;
			case Navigation.Transit.Vehicle.Type.HighSpeedTrain:
				resId = R.drawable.navigation_vehicle_rail;
				break;
			case Navigation.Transit.Vehicle.Type.Bus:
				resId = R.drawable.navigation_vehicle_bus;
				break;
			case Navigation.Transit.Vehicle.Type.IntercityBus:
				resId = R.drawable.navigation_vehicle_bus;
				break;
			case Navigation.Transit.Vehicle.Type.TrolleyBus:
				resId = R.drawable.navigation_vehicle_bus;
				break;
			case Navigation.Transit.Vehicle.Type.ShareTaxi:
				resId = R.drawable.navigation_vehicle_taxi;
				break;
			case Navigation.Transit.Vehicle.Type.Ferry:
				resId = R.drawable.navigation_vehicle_ferry;
				break;
			case Navigation.Transit.Vehicle.Type.CableCar:
				resId = R.drawable.navigation_vehicle_cablecar;
				break;
			case Navigation.Transit.Vehicle.Type.GondolaLift:
				resId = R.drawable.navigation_vehicle_gondola;
				break;
			case Navigation.Transit.Vehicle.Type.Funicular:
				resId = R.drawable.navigation_vehicle_funicular;
				break;
			case Navigation.Transit.Vehicle.Type.Other:
				resId = R.drawable.navigation_vehicle_other;
				break;
		}
		return resId;
	}

	/**
	 * Builds an analytics event from whatever the route spec holds, adding only the properties
	 * that have values. Any exception is caught and dropped, so reporting never interrupts the
	 * navigation flow.
	 */
	public static void logAnalytics(Navigation.RouteSpec routeSpec, String status,
			int routesCount) {
		try {
			String travelMode = (routeSpec != null
					? Navigation.TravelMode.toString(routeSpec.getTravelMode()) : null);
			if (travelMode == null)
				travelMode = "unknown";
			// Origin is not reported for travel mode 1
			String origin = (routeSpec != null && routeSpec.getTravelMode() != Navigation.TravelMode.Drive
					? (routeSpec.getOrigin() != null ? "available" : "NA") : null);
			// A spec without a destination reports "unknown" rather than leaving the property out.
			String destination =
					(routeSpec != null && routeSpec.getDestination() != null
							? routeSpec.getDestination().getName() : "unknown");
			// Log analytics
			ArrayList<Analytics.Property> properties = new ArrayList<Analytics.Property>();
			if (travelMode != null)
				properties.add(new Analytics.Property(
						Analytics.Properties.NAVIGATION_TRAVEL_MODE, travelMode));
			if (origin != null)
				properties.add(new Analytics.Property(Analytics.Properties.NAVIGATION_ORIGIN,
						origin));
			if (destination != null)
				properties.add(new Analytics.Property(
						Analytics.Properties.NAVIGATION_DESTINATION, destination));
			// Negative counts mean no routes were requested, as in the location and Play Services
			// failures, and are left out of the event.
			if (routesCount >= 0)
				properties.add(new Analytics.Property(Analytics.Properties.NAVIGATION_ROUTES,
						routesCount));
			if (status != null)
				properties.add(new Analytics.Property(Analytics.Properties.NAVIGATION_STATUS,
						status));
			if (properties.size() > 0) {
				// Sized to the list so toArray fills and returns this same array.
				Analytics.Property[] propertiesArr = new Analytics.Property[properties.size()];
				Analytics.getInstance().send(Analytics.Categories.NAVIGATION,
						Analytics.Actions.NAVIGATION_REQUEST, properties.toArray(propertiesArr));
			}
		} catch (Exception e) {
		}
	}

}
