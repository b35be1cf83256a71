/*
 * Shows an in-venue route between a source and a destination, each of which may be any of several
 * location types, and reports the estimated minutes to arrival. Pushing the panel calls
 * ensureContent, which may first push a location-query panel (its answer returns through
 * didQueryLocation) or fetch the destination POI by id (answered in didLoadDestinationPOI), and
 * then calls buildRoute. Directions results come back to dListener, which keeps the first route,
 * tells the Listener the arrival minutes, and either reveals a lazily created map or shows an
 * error. Step changes on the map recompute the remaining minutes. Static helpers save and restore
 * a parking spot as a JSON string in Settings.
 */
package com.cynetor.vnexplore.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.vncore.data.Analytics;
import com.cynetor.vncore.data.Environments;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vncore.data.http.Requests;
import com.cynetor.vncore.data.stadium.POI;
import com.cynetor.vncore.data.stadium.Stand;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map, marker and directions listener, and as the callback for the location query
 * panel it may push.
 */
@SuppressLint("ViewConstructor")
public class ExploreStadiumNavigatePanel extends ContentPanel implements MapView.MapEventListener, MapView.MarkerEventListener, MapView.DirectionsEventListener, ExploreQueryLocationPanel.Listener {

	/**
	 * create falls back to All when the parameters have no source_type; ensureContent passes the
	 * chosen value to ExploreQueryLocationPanel. All is 65535, so every one of its low 16 bits is
	 * set, including Seat (1) and Placemark (2).
	 */
	public static class NavigationQuery
	{
		public static final int Seat		 = 1;
		public static final int Placemark	 = 2;
		public static final int All = 65535;
	}

	/**
	 * onArrivalTimeCalculated receives rounded minutes, or -1 when no estimate exists: no route, a
	 * route without steps, or a failed request.
	 */
	public interface Listener
	{
		void didNavigtion();
		void onArrivalTimeCalculated(int minutes);
	}

    protected MapView m_MapView;
    protected ProgressBar m_ImageProgressBar;

    /**
     * buildRoute passes this listener to Directions.Builder, so every directions request made by
     * this panel reports back here.
     */
    private Directions.DirectionsRequestListener dListener = new Directions.DirectionsRequestListener() {
        @Override
        public void onDirectionsRequestStart() {}

        @Override
        public void onDirectionsRequestComplete(DirectionsResponse response) {

			// Clearing the searching state first means the success path and both error paths all
			// remove the "Calculating Route." text and the spinner.
			showSearching(false);
            logAnalyticsResponse(response, null);

            RouteStep step = null;
            // Only the first route is used. A null or empty route list skips this block and ends
            // at "No routes found".
            if (response.getRoutes() != null && response.getRoutes().size() > 0) {
                m_Route = response.getRoutes().get(0);
                m_SetRoute = true;

                if (m_Route.getSteps() != null && m_Route.getSteps().size() > 0) {
                    step = m_Route.getSteps().get(0);
                }

                if (m_Listener != null) {
                    if (m_Route != null && m_Route.getSteps() != null && !m_Route.getSteps().isEmpty()) {
                        // Passing step index 0 means this first estimate counts every step's
                        // distance. -1 tells the listener that no estimate exists.
                        m_Listener.onArrivalTimeCalculated(calculateSteps(0));
                    } else {
                        m_Listener.onArrivalTimeCalculated(-1);
                    }
                }

                // The map is shown only when the route has at least one step. A route with no
                // steps is still stored and gives the listener -1, but the user sees "No routes
                // found".
                if (step != null) {
		            // createMapView returns at once if a map already exists, so a later response
		            // reuses the same view.
		            createMapView();
                    m_MapView.setVisibility(View.VISIBLE);
                    m_MapView.setRoute(m_Route);
                    return;
                }
            }

            showError("No routes found");
        }

        @Override
        public void onDirectionsRequestError(Throwable tr) {
            // Reporting -1 here lets the listener tell a failed request apart from a computed
            // time.
            if (m_Listener != null) {m_Listener.onArrivalTimeCalculated(-1);}
            showError("Error occured looking for route.");
            System.out.println(tr);
            // With a null response, the analytics status becomes the error's message.
            logAnalyticsResponse(null, tr);
        }

        @Override
        public void onDirectionsRequestCanceled() {}
    };

    protected TextView m_StatusLabel;
	protected Listener m_Listener;
	/**
	 * Typed as Object because the endpoint converters accept LocalSearchResult, POI, Placemark,
	 * MeridianLocation, Meridian.SpotLocation and Stand. Any other type gives no directions
	 * endpoint.
	 */
	protected Object m_Source;
	protected Object m_Destination;
	protected int m_QueryType;
    protected Route m_Route;
    protected boolean m_SetRoute;

    protected LinearLayout m_Content;

	/**
	 * POI id to fetch. It is used only while m_Destination is still null.
	 */
	protected String m_DestinationPoi;
	/**
	 * Pending POI lookup. It is cancelled when replaced or when the panel is deactivated, and
	 * cleared when its answer arrives.
	 */
	private POI.Request m_POIDestinationRequest;

	/**
	 * The header title starts empty and ensureContent fills it in. The map view and progress bar
	 * are created only when needed.
	 */
	public ExploreStadiumNavigatePanel(Context context, Object src, Object dest, int queryType) {
		super(context);

		m_HeaderBar = HeaderBar.create(this, "");
		m_MapView = null;
		m_ImageProgressBar = null;

		m_StatusLabel = Utils.Label.create(this, "", 24, 0xff000000, Font.Style.Book, Gravity.CENTER);
		m_StatusLabel.setBackgroundColor(Color.WHITE);

		m_Listener = null;
		m_Source = src;
		m_Destination = dest;
		m_QueryType = queryType;
        m_Route = null;
        m_SetRoute = false;

        // Holds the searching and error labels. It covers the same area as the map, and its top
        // padding pushes the text down.
        m_Content = new LinearLayout(getContext());
        m_Content.setOrientation(LinearLayout.VERTICAL);
        m_Content.setPadding(0, Screen.ddpX(100), 0, 0);
        addView(m_Content);
	}

	public ExploreStadiumNavigatePanel(Context context, Object src, Object dest, int queryType, Listener listener) {
		this(context, src, dest, queryType);

		m_Listener = listener;
	}

	public ExploreStadiumNavigatePanel(Context context, Object src, Object dest, String destPOIid,  int queryType, Listener listener) {
		this(context, src, dest, queryType, listener);

		m_DestinationPoi = destPOIid;
	}

    /**
     * Reads optional keys from a JSONObject parameter. A missing key, or a parameter that is not a
     * JSONObject, leaves the default: null endpoints, null POI id, query type All and no listener.
     * A "listener" value that does not implement Listener makes the cast throw ClassCastException.
     */
    public static ExploreStadiumNavigatePanel create(Context context, Object param) {
		Object source = null;
		Object destination = null;
		String destinationPOIId = null;
		int queryType = NavigationQuery.All;
		Listener listener = null;
		if (param != null && param instanceof JSONObject) {
			JSONObject paramData = (JSONObject) param;
			if (paramData.has("source")) {
				source = paramData.opt("source");
			}
			if (paramData.has("destination")) {
				destination = paramData.opt("destination");
			}
			if (paramData.has("destination_poi_id")){
				destinationPOIId = paramData.optString("destination_poi_id");
			}
			if (paramData.has("source_type")) {
				queryType = paramData.optInt("source_type");
			}
			if (paramData.has("listener")) {
				listener = (Listener)paramData.opt("listener");
			}
		}

		return new ExploreStadiumNavigatePanel(context, source, destination, destinationPOIId, queryType, listener);
	}

	/**
	 * Saves the current location's map id and point as JSON, for example x 12.5 and y 40.0 under
	 * "x" and "y". With no current location, or on a JSONException, null is stored, which clears
	 * any saved spot, and the re-read result is then null.
	 */
	public static Meridian.SpotLocation markParkingSpot()
	{
		MeridianLocation location = Meridian.getInstance().getLocation();
		String parkSpot = null;
		if (location != null) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("key", location.getMap().getId());
				obj.put("x", location.getPoint().x);
				obj.put("y", location.getPoint().y);
                parkSpot = obj.toString();
			} catch (JSONException e) {

			}
		}
		Settings.getInstance().setParkSpot(parkSpot);
		return getParkingSpot();
	}

	/**
	 * Parses the saved JSON back into a map key and a point. A missing x or y makes optDouble
	 * return NaN, so that coordinate becomes NaN. Any parse failure returns null, the same as
	 * having no saved spot.
	 */
	public static Meridian.SpotLocation getParkingSpot() {
		String parkSpot = Settings.getInstance().getParkSpot();
		if (parkSpot != null) {
			try {
				JSONObject obj = new JSONObject(parkSpot);
				EditorKey mapKey = Meridian.getInstance().mapKeyForIdentifier(obj.optString("key"));
				float x = (float) obj.optDouble("x");
				float y = (float) obj.optDouble("y");
				PointF point = new PointF(x, y);
                return new Meridian.SpotLocation(mapKey, point);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public void setListener(Listener listener)
	{
		m_Listener = listener;
	}

	@Override
	public void activate() {
		super.activate();
	}

    /**
     * Cancelling the pending POI request here keeps its response from restarting the route flow
     * after the panel has gone inactive.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        if (m_MapView != null) { m_MapView.onPause(); }

		if (m_POIDestinationRequest != null) {
			m_POIDestinationRequest.cancel();
			m_POIDestinationRequest = null;
		}

    }

    @Override
    public void onPause() {
        if (m_MapView != null) {
            m_MapView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (m_MapView != null) {
            m_MapView.onResume();
        }
    }

	/**
	 * Each push of this panel runs the whole flow again, from resolving the endpoints to
	 * requesting a route.
	 */
	@Override
	public void onPanelDidPush() {
		ensureContent();
	}

	/**
	 * Check some of the content is valid and ready to process the navigation request.
	 */
	private void ensureContent()
	{
		// With no source given, the device's current location is used. If there is none and a
		// content stack exists, the user is asked instead and this method returns. Without a
		// stack, m_Source stays null and buildRoute sends no request.
		if (m_Source == null) {
			MeridianLocation location = Meridian.getInstance().getLocation();
			if (location == null && m_ContentStack != null) {
				ExploreQueryLocationPanel panel = new ExploreQueryLocationPanel(getContext(), m_QueryType, this);
				m_ContentStack.push(panel, false);
				return;
			}

			m_Source = location;
		}


		// Fetch the destination first when only its id is known. didLoadDestinationPOI sets
		// m_Destination and calls back in here, which then takes the else branch.
		if (m_Destination == null && m_DestinationPoi != null) {
			loadDestinationPOI();
		} else{
			m_HeaderBar.getTitleView().setText(getDestinationName());
			buildRoute();
		}

	}

	/**
	 * Gets the name of the location a user is trying to navigate to.
	 * @return - String: The destination name.
     */
	protected String getDestinationName()
	{
		String destinationName = "";
		if(m_Destination != null) {
			Placemark placemark = null;
			if (m_Destination instanceof LocalSearchResult) {
				placemark = ((LocalSearchResult)m_Destination).getPlacemark();
			} else if (m_Destination instanceof POI){
				placemark = Meridian.Location.createPlacemark((POI)m_Destination);
			} else if (m_Destination instanceof Placemark){
				placemark = (Placemark)m_Destination;
			} else if (m_Destination instanceof Stand){
				destinationName = ((Stand) m_Destination).getName();
			}

			if (placemark != null){
				destinationName = placemark.getName();
			}
		}
		return destinationName;
	}

	private void loadDestinationPOI()
	{
		// Only one lookup is kept. An earlier one is cancelled before m_POIDestinationRequest is
		// replaced.
		if (m_POIDestinationRequest != null) {
			m_POIDestinationRequest.cancel();
		}

		m_POIDestinationRequest = new POI.Request(new Response.Listener<POI.List>() {
			@Override
			public void onResponse(POI.List response) {
				didLoadDestinationPOI(response);
			}
		},  Environments.getInstance().getEnvironment().getPoiBaseUrl() + "?size=1&q=id:" + m_DestinationPoi);

		Requests.getInstance().getQueue().add(m_POIDestinationRequest);
	}

	private void didLoadDestinationPOI(POI.List response) {
		// Cleared first so that a later deactivate does not cancel a request that has already
		// finished.
		m_POIDestinationRequest = null;

		if (response != null && response.size() > 0){
			m_Destination = response.get(0);
			ensureContent();
		} else {
			// With no matching POI there is nothing to navigate to, so the panel leaves through
			// popContentPanelsToPrevious.
			popContentPanelsToPrevious();
		}
	}



	@Override
	public void onPanelWillPush(ContentPanel panel) {
		super.onPanelWillPush(panel);
		// Detach and pause the map while another panel covers this one. onPanelDidPop reattaches
		// it.
		if (m_MapView != null && m_MapView.getParent() != null) {
			m_MapView.onPause();
			removeView(m_MapView);
		}
	}

	@Override
	public void onPanelDidPop(ContentPanel panel) {
		super.onPanelDidPop(panel);
		if (m_MapView != null && m_MapView.getParent() == null) {
			// Index 0 puts the map below the header, content and label, which were added earlier,
			// so it is drawn first and they stay on top.
			addView(m_MapView, 0);
			m_MapView.onResume();
		}
	}

	/**
	 * Stacks the header, a middle area shared by the map, content and spinner, and a status label
	 * one tenth of the height tall. For height 1000 and header 150: label 100, middle area y 150
	 * to 900, label y 900 to 1000.
	 */
	@Override
	protected void doLayout(int contentWidth, int contentHeight) {
		super.doLayout(contentWidth, contentHeight);

		int x = 0;
		int y = 0;
		int w = contentWidth;
		int h = contentHeight;

		int labelHeight = contentHeight/10;

		int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
		m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);


		y += headerBarHeight;
		// Math.max keeps the middle height at 0 rather than negative when the header and label
		// fill the whole height.
		h = Math.max(h - headerBarHeight - labelHeight, 0);

		if (m_MapView != null) {
			m_MapView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			m_MapView.layout(x, y, x + w, y + h);
		}

		m_Content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		m_Content.layout(x, y, x + w, y + h);

		if (m_ImageProgressBar != null) {
			m_ImageProgressBar.measure(0, 0);
			// The spinner is drawn at 1.5 times its natural size and centered. A 48 px bar becomes
			// 72 px, and with w 1080 its left edge is at (1080 - 72) / 2 = 504.
			int pW = m_ImageProgressBar.getMeasuredWidth() * 3 / 2;
			int pH = m_ImageProgressBar.getMeasuredHeight() * 3 / 2;
			int pX = x + (w - pW) / 2;
			int pY = y + (h - pH) / 2;
			m_ImageProgressBar.layout(pX, pY, pX + pW, pY + pH);
		}

		y += h;
		m_StatusLabel.measure(	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));
		m_StatusLabel.layout(x, y, x + w, y + labelHeight);
	}

	/**
	 * Creates the map only once and registers this panel for its map, marker and directions
	 * callbacks. It resumes the map at once, and deactivate or onPanelWillPush pause it later.
	 */
	protected void createMapView() {

		if (m_MapView != null) { return; }

		m_MapView = new MapView(getContext());
		addView(m_MapView);

		m_MapView.setMarkerEventListener(this);
		m_MapView.setMapEventListener(this);
		m_MapView.setDirectionsEventListener(this);
		m_MapView.setAppKey(Meridian.getInstance().getAppKey());
		m_MapView.setShowsUserLocation(true);

		// Hide the built-in map controls and labels.
		MapOptions options = m_MapView.getOptions();
		options.HIDE_LEVELS_CONTROL = true;
		options.HIDE_LOCATION_BUTTON = true;
		options.HIDE_ACCESSIBILITY_BUTTON = true;
		options.HIDE_STEP_LABEL = true;
		options.HIDE_MAP_LABEL = true;
		options.HIDE_OVERVIEW_BUTTON = true;

		m_MapView.setOptions(options);

		m_MapView.onResume();
	}

    protected void showProgress(boolean show)
    {
        // Adds a spinner only when none exists, so repeated calls never stack bars. Removing it
        // sets the field back to null, so a later call can add one again.
        if (show && m_ImageProgressBar == null) {
            addView(m_ImageProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
            doLayout();
        }
        else if (!show && m_ImageProgressBar != null) {
            removeView(m_ImageProgressBar);
            m_ImageProgressBar = null;
        }
    }

	/**
	 * Always empties m_Content first so labels do not pile up. When not searching the content is
	 * hidden, which leaves the map behind it visible.
	 */
	protected void showSearching(boolean show) {
		m_Content.removeAllViews();
		showProgress(show);
		m_Content.setVisibility(show ? VISIBLE : GONE);
		if (show) {
			Utils.Label.create(m_Content, "Calculating Route.", 24, 0xff000000, Font.Style.Regular, Gravity.CENTER_HORIZONTAL);
		}
		doLayout();
	}

	/**
	 * Unlike showSearching(false), this keeps the content visible, so the message covers the map
	 * area.
	 */
	protected void showError(String error) {
		m_Content.removeAllViews();
		showProgress(false);
		m_Content.setVisibility(VISIBLE);
		Utils.Label.create(m_Content, error, 24, 0xff000000, Font.Style.Regular, Gravity.CENTER_HORIZONTAL);
		doLayout();
	}

	/**
	 * The "Calculating Route." message appears before the endpoints are checked. If either
	 * endpoint cannot be converted, no request is made and that message stays.
	 */
	protected void buildRoute()
	{
		showSearching(true);


		DirectionsSource source = getSourceDestination(m_Source);
		DirectionsDestination destination = getDirectionDestination(m_Destination);
		if (source != null && destination != null) {
			Directions.Builder directionsBuilder = new Directions.Builder()
					.setAppKey(Meridian.getInstance().getAppKey())
					.setDestination(destination).setListener(dListener)
					.setSource(source)
					.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
			Directions directions = directionsBuilder.build();
			directions.calculate();
		}
	}

	/**
	 * Placemark-based types (search result, POI, placemark) become a placemark-key source.
	 * Point-based types (location, saved spot, stand) become a map-and-point source. A stand's map
	 * key is looked up by its map id. A missing map or point, or an unknown type, returns null.
	 */
	private DirectionsSource getSourceDestination(Object item) {
		DirectionsSource source = null;

		if (item == null) return source;

		Placemark placemark = null;
		if (item instanceof LocalSearchResult) {
			placemark = ((LocalSearchResult)item).getPlacemark();
		} else if (item instanceof POI){
			placemark = Meridian.Location.createPlacemark((POI)item);
		} else if (item instanceof Placemark){
			placemark = (Placemark)item;
		}

		if (placemark != null){
			source = DirectionsSource.forPlacemarkKey(placemark.getKey());
		} else {
			EditorKey map = null;
			PointF point = null;
			if (item instanceof MeridianLocation) {
				MeridianLocation mLocation = (MeridianLocation)item;
				map = mLocation.getMap();
				point = mLocation.getPoint();
			} else if (item instanceof Meridian.SpotLocation) {
				Meridian.SpotLocation sLocation = (Meridian.SpotLocation)item;
				map = sLocation.getMapKey();
				point = sLocation.getPoint();
			} else if (item instanceof Stand){
				Stand stand = (Stand)item;
				String mapId = stand.getMapId();
				map = Meridian.getInstance().mapKeyForIdentifier(mapId);
				point = stand.getPoint();
			}

			if (map != null && point != null) {
				source = DirectionsSource.forMapPoint(map, point);
			}
		}

		return source;
	}


	/**
	 * Same conversion as getSourceDestination, but it builds a DirectionsDestination for the end
	 * of the route.
	 */
	private DirectionsDestination getDirectionDestination(Object item) {
		DirectionsDestination destination = null;

		if (item == null) return destination;

		Placemark placemark = null;
		if (item instanceof LocalSearchResult) {
			placemark = ((LocalSearchResult)item).getPlacemark();
		} else if (item instanceof POI){
			placemark = Meridian.Location.createPlacemark((POI)item);
		} else if (item instanceof Placemark){
			placemark = (Placemark)item;
		}

		if (placemark != null) {
			destination = DirectionsDestination.forPlacemarkKey(placemark.getKey());
		} else {
			EditorKey map = null;
			PointF point = null;
			if (item instanceof MeridianLocation) {
				MeridianLocation mLocation = (MeridianLocation)item;
				map = mLocation.getMap();
				point = mLocation.getPoint();
			} else if (item instanceof Meridian.SpotLocation) {
				Meridian.SpotLocation sLocation = (Meridian.SpotLocation)item;
				map = sLocation.getMapKey();
				point = sLocation.getPoint();
			} else if (item instanceof Stand){
				Stand stand = (Stand)item;
				String mapId = stand.getMapId();
				map = Meridian.getInstance().mapKeyForIdentifier(mapId);
				point = stand.getPoint();
			}

			if (map != null && point != null) {
				destination = DirectionsDestination.forMapPoint(map, point);
			}
		}

		return destination;
	}

	@Override
	public void onMapLoadStart() {
		// The map load callbacks only write to the log; load failures show nothing in the UI.
		CyneTorLog.d(this, "Load map start");
	}

	@Override
	public void onMapLoadFinish() {
		CyneTorLog.d(this, "Load map Finished");
	}

	@Override
	public void onMapLoadFail(Throwable e) {
		CyneTorLog.d(this, String.format("Load map Failed [%s]", e.toString()));
	}

	@Override
	public void onMapRenderFinish() {

	}

	@Override
	public void onMapTransformChange(Matrix transform) {

	}

	@Override
	public void onPlacemarksLoadFinish() {

	}

	@Override
	public void onLocationUpdated(MeridianLocation location) {

	}

	/**
	 * These marker callbacks only return fixed values to MapView; the panel adds no marker
	 * behavior of its own.
	 */
	@Override
	public boolean onMarkerSelect(Marker marker) {
		return false;
	}

	@Override
	public boolean onMarkerDeselect(Marker marker) {
		return false;
	}

	@Override
	public Marker markerForPlacemark(Placemark placemark) {
		return null;
	}

	@Override
	public boolean onCalloutClick(Marker marker) {
		return true;
	}

	@Override
	public boolean onDirectionsClick(Marker marker) {
		CyneTorLog.d(this, "onDirectionsClick");
		return true;
	}

	@Override
	public void onDirectionsReroute() {

	}

	@Override
	public boolean onDirectionsStart() {
		return false;
	}

	@Override
	public boolean onDirectionsError(Throwable throwable) {
		return false;
	}

	@Override
	public boolean onDirectionsClosed() {
		return true;
	}

	@Override
	public void onUseAccessiblePathsChange() {

	}

	/**
	 * Turns the map's current step into remaining minutes, sends them to the listener and shows
	 * them in the status label, for example "5 Min Arrival".
	 */
	@Override
	public boolean onRouteStepIndexChange(int step) {

		int time = calculateSteps(step);

        if (m_Listener != null) { m_Listener.onArrivalTimeCalculated(time); }
		m_StatusLabel.setText(String.format("%d Min Arrival", time));

		return true;
	}

	/**
	 * Scales the remaining distance by the route's travel time per unit of distance. With distance
	 * 600, expected time 480 and steps of 200, 250 and 150, from step 1 the result is 400 * 0.8 /
	 * 60 = 5.33, rounded to 5. A zero distance or no route gives 0, and a step past the end adds
	 * nothing.
	 */
	protected int calculateSteps(int step)
    {
        int time = 0;
        CyneTorLog.d(this, String.format("onRouteStepIndexChange %d", step));
        if (m_Route != null && m_Route.getDistance() > 0) {
            double remainingDistance = 0.0;
            double mod = m_Route.getExpectedTravelTime() / m_Route.getDistance();
            for (int i = step; i < m_Route.getSteps().size(); i++) {
                remainingDistance += m_Route.getSteps().get(i).getDistance();
            }

            time = (int) Math.round(remainingDistance*mod/60.0);
        }

		return time;
    }

    /**
     * A non-null result returns the stack to this panel, becomes the new source and restarts
     * ensureContent. A null result leaves this panel too.
     */
    @Override
    public void didQueryLocation(Object result) {
        if (result != null) {
            popContentPanelsToSelf();
            m_Source = result;
            ensureContent();
        } else {
            popContentPanelsToPrevious();
        }
    }

    /**
     * Sends one analytics event per directions outcome. The route count is -1 for errors, so no
     * routes property is sent then. A null route list counts as 0. Any exception is swallowed, so
     * analytics never breaks the directions callback.
     */
    private void logAnalyticsResponse(DirectionsResponse response, Throwable error) {
        if (response == null && error == null) { return; }

        try {
            ArrayList<Analytics.Property> properties = new ArrayList<>();

            // getLocationName never returns null, so the origin and destination properties are
            // always sent.
            String org = getLocationName(m_Source);
            String dest = getLocationName(m_Destination);

            String status = null;
            int routesCount = -1;
            if (response != null) {
                if (response.getRoutes() != null) {
                    routesCount = response.getRoutes().size();
                }
                else {
                    routesCount = 0;
                }
                if (routesCount > 0) {
                    status = "Stadium routes succeeded";
                }
                else {
                    status = "Stadium routes NA";
                }
            }
            else if (error != null) {
                status = error.getMessage();
            }

            if (org != null) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_ORIGIN, org));
            }
            if (dest != null) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_DESTINATION, dest));
            }
            if (routesCount >= 0) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_ROUTES, routesCount));
            }
            if (status != null) {
                properties.add(new Analytics.Property(Analytics.Properties.EXPLORE_STATUS, status));
            }
            if (properties.size() > 0) {
                // toArray fills this array, sized to the list, so the send call gets exactly the
                // collected properties.
                Analytics.Property[] propertiesArr = new Analytics.Property[properties.size()];
                Analytics.getInstance().send(Analytics.Categories.EXPLORE, Analytics.Actions.EXPLORE_REQUEST, properties.toArray(propertiesArr));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Builds a readable name for analytics. A location uses its map id, or else its point to six
     * decimals, such as "[12.500000,40.000000]". Types with no branch here, such as Stand or a
     * saved spot, and any exception while reading, give "unknown".
     */
    private String getLocationName(Object location) {
        String name = null;

        if (location == null) { return "unknown"; }

        try {
            if (location instanceof LocalSearchResult) {
                Placemark placemark = ((LocalSearchResult)location).getPlacemark();
                if (placemark != null) {
                    name = placemark.getName();
                }
            }
            else if (location instanceof POI){
                name = ((POI)location).getName();
            }
            else if (location instanceof MeridianLocation) {
                MeridianLocation ml = (MeridianLocation)location;
                name = ml.getMap() != null ? ml.getMap().getId() : null;
                if (name == null) {
                    name = String.format("[%.6f,%.6f]", ml.getPoint().x, ml.getPoint().y);
                }
            }
            else if (location instanceof Placemark){
                name = ((Placemark)location).getName();
            }
        }
        catch(Exception e)
        {

        }

        if (name == null) { name = "unknown"; }

        return name;
    }

}
