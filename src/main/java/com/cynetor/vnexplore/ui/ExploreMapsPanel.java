/*
 * Shows a venue map under a header bar, with a map-name label and a levels button laid over its
 * top edge, and reacts to map, marker, directions and levels-popup events. The map view exists
 * only when the map data layer is past its Initialized status. activate registers for tracked-user
 * updates and picks a map key; when the load finishes, the panel sets the label, places the
 * tracked-user marker and scrolls once to an initial area given in constructor JSON. Tapping a
 * placemark goes to the listener, a crowdedness popup or a navigation panel, in that order.
 * Picking a level switches maps, and a failed load of that map is retried once.
 */
package com.cynetor.vnexplore.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.vncore.data.Configs;
import com.cynetor.vncore.data.DataActivity;
import com.cynetor.vncore.data.Meridian;
import com.cynetor.vncore.data.Tracker;
import com.cynetor.vncore.ui.core.ContentPanel;
import com.cynetor.vncore.utils.Drawables;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;
import com.cynetor.vncore.utils.CyneTorLog;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vnexplore.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Several map and directions callbacks are empty or return false; the ones with bodies drive
 * loading, marker taps and map switching.
 */
public class ExploreMapsPanel extends ContentPanel
        implements MapView.MapEventListener, MapView.MarkerEventListener,
        MapView.DirectionsEventListener, ExploreLevelsPanel.Listener, View.OnClickListener {

    /**
     * When set, a placemark tap is reported here instead of opening the crowdedness popup or the
     * navigation panel.
     */
    public interface Listener {
        void didSelectPOI(Placemark placemark);
    }

    /**
     * Stays null when the map data layer is not ready at construction; the lifecycle, layout,
     * click and marker-update methods check it before use.
     */
    protected MapView m_MapView = null;
    protected TextView m_MapLabel;
    protected ImageView m_LevelsButton;
    /**
     * Set true on the first finished load and never reset; updateInitialMapPosition waits for it,
     * so an early location update cannot scroll an unloaded map.
     */
    protected boolean m_MapLoaded = false;
    /**
     * Id picked in onSelectMap whose load is still pending; a finished load clears it, and a
     * failed load uses it for one retry.
     */
    protected String m_CandidateMapId;
    /**
     * Area to scroll to after loading, parsed from the "map-rect" JSON; cleared once applied.
     */
    protected RectF m_InitialMapRect = null;
    /**
     * Only width and height matter here; the area is centred on the tracked user's position once
     * that is known.
     */
    protected RectF m_InitialMapSize = null;
    protected float m_InitialMapRotation = 0.0f;
    /**
     * Preferred map identifier; activateMap tries it before any fallback, and onSelectMap
     * overwrites it so a later activate keeps the chosen map.
     */
    private String mapId;
    protected Listener m_Listener = null;
    protected boolean m_DoCrowdedness;
    /**
     * Last resolved map key; activateMap keeps it when no id is set, and onDirectionsClick checks
     * it for tracked-user markers.
     */
    private EditorKey key;
    /**
     * The only marker this panel adds; it is created on the first location and moved after that.
     */
    private Marker userMarker;
    private Tracker.UserLocationInfo userLocationInfo;
    /**
     * Registered in activate and removed in deactivate; each move replaces the stored location,
     * then refreshes the marker and the pending initial scroll.
     */
    private Tracker.Listener trackerListener = new Tracker.Listener() {
        @Override
        public void onUserIsMoved(Tracker.UserLocationInfo userLocationInfo) {
            CyneTorLog.d(this, userLocationInfo.toString());
            setUserLocationInfo(userLocationInfo);
        }
    };

    /**
     * Draws the tracked user with the red dot drawable, decoded from resources each time getBitmap
     * is called.
     */
    private class TrackUserMarker extends Marker {
        protected TrackUserMarker(float positionX, float positionY) {
            super(positionX, positionY);
        }

        @Override
        public Bitmap getBitmap() {
            Bitmap redDot = BitmapFactoryInstrumentation.decodeResource(getResources(),
                    R.drawable.crowd_red);
            return redDot;
        }
    }

    /**
     * Builds the header with a configured title that defaults to "Explore Maps", then the map, the
     * label and the levels icon; the other constructors call this one first, then set one field.
     */
    public ExploreMapsPanel(Context context) {
        super(context);

        m_HeaderBar = ContentPanel.HeaderBar.create(this, Configs.getInstance().getConfig().getContentString("panel_title_explore_maps", "Explore Maps"));
        createMap(context);
        m_MapLabel = Utils.Label.create(this, "", 24, Color.BLACK, Font.Style.Regular, Gravity.CENTER);
        m_MapLabel.setBackgroundColor(0x7F7F7F7F);

        m_LevelsButton = Utils.Icon.create(this, R.drawable.stadium_levels);
        m_LevelsButton.setOnClickListener(this);
        Drawables.setRounded(m_LevelsButton, Color.WHITE, 5, Drawables.Rounding.ALL);
    }

    public ExploreMapsPanel(Context context, Listener listener) {
        this(context);
        m_Listener = listener;
    }

    public ExploreMapsPanel(Context context, boolean doCrowdedness) {
        this(context);
        m_DoCrowdedness = doCrowdedness;
    }

    public ExploreMapsPanel(Context context, String initialMapId) {
        this(context);
        mapId = initialMapId;
    }

    /**
     * The info's map id becomes the initial map. Storing the info now places the marker if the map
     * view exists; the scroll waits until the map has loaded.
     */
    public ExploreMapsPanel(Context context, Tracker.UserLocationInfo userInfoLocation) {
        this(context, userInfoLocation.getMapId());
        setUserLocationInfo(userInfoLocation);
    }

    /**
     * A non-JSONObject or null param leaves every option at its default. Keys read: "user_uuid",
     * "map-rect", "map-size", "map-rotation" and "crowdedness".
     */
    public ExploreMapsPanel(Context context, Object param) {
        this(context);

        JSONObject jsonParam = null;
        if (param != null && param instanceof JSONObject)
            jsonParam = (JSONObject) param;

        String userUuid = null;
        if (jsonParam != null)
            userUuid = jsonParam.optString("user_uuid", null);
        if (userUuid != null)
            Tracker.getInstance().trackUser(userUuid);

        Object mapRect = null;
        if (jsonParam != null)
            mapRect = jsonParam.opt("map-rect");
        // The area may come as a nested object or as a string holding JSON; a string that fails to
        // parse stays a String and the instanceof check below skips it.
        if (mapRect != null && mapRect instanceof String) {
            try { mapRect = JSONObjectInstrumentation.init((String)mapRect); } catch (Exception e) { }
        }
        if (mapRect != null && mapRect instanceof JSONObject) {
            JSONObject jsonMapRect = (JSONObject)mapRect;
            // A missing field gives NaN from optDouble. For example,
            // {"x":10,"y":20,"w":100,"h":50} becomes the rectangle (10,20)-(110,70).
            float x = (float)jsonMapRect.optDouble("x");
            float y = (float)jsonMapRect.optDouble("y");
            float w = (float)jsonMapRect.optDouble("w");
            float h = (float)jsonMapRect.optDouble("h");
            m_InitialMapRect = new RectF(x, y, x + w, y + h);
        }

        Object mapSize = null;
        if (jsonParam != null)
            mapSize = jsonParam.opt("map-size");
        if (mapSize != null && mapSize instanceof String) {
            try { mapSize = JSONObjectInstrumentation.init((String)mapSize); } catch (Exception e) { }
        }
        if (mapSize != null && mapSize instanceof JSONObject) {
            JSONObject jsonMapSize = (JSONObject)mapSize;
            float w = (float)jsonMapSize.optDouble("w");
            float h = (float)jsonMapSize.optDouble("h");
            m_InitialMapSize = new RectF(0, 0, w, h);
        }

        // A nonzero rotation alone is enough to enter the initial-position logic, but with no rect
        // it is discarded there without scrolling.
        m_InitialMapRotation = (jsonParam != null) ? (float)jsonParam.optDouble("map-rotation", 0.0) : 0.0f;
        // {"crowdedness": true} opens the maps whose placemarks show their crowding.
        m_DoCrowdedness = (jsonParam != null) && jsonParam.optBoolean("crowdedness");

    }

    /**
     * The map's own levels control and map label are hidden because this panel supplies its own
     * label and levels button.
     */
    private void createMap(Context context) {
        Meridian meridian = Meridian.getInstance();
        if (meridian.getStatus() > DataActivity.Status.Initialized) {
            m_MapView = new MapView(context);
            addView(m_MapView);

            m_MapView.setOnClickListener(this);
            m_MapView.setMapEventListener(this);
            m_MapView.setMarkerEventListener(this);
            m_MapView.setDirectionsEventListener(this);
            m_MapView.setAppKey(Meridian.getInstance().getAppKey());
            m_MapView.setShowsUserLocation(true);
            MapOptions options = m_MapView.getOptions();
            options.HIDE_LEVELS_CONTROL = true;
            options.HIDE_STEP_LABEL = true;
            options.HIDE_MAP_LABEL = true;
            options.HIDE_ACCESSIBILITY_BUTTON = true;
            m_MapView.setOptions(options);

        }
    }

    /**
     * The key is chosen from the explicit map id, then the current location's map, then the
     * default map key. With no id set, a key resolved earlier is reused. Errors are printed and
     * swallowed.
     */
    private void activateMap() {
        try {
            Meridian meridian = Meridian.getInstance();
            if (mapId != null)
                key = meridian.mapKeyForIdentifier(mapId);
            if (key == null) {
                MeridianLocation location = meridian.getLocation();
                key = (location != null) ? location.getMap() : null;
                if (key == null)
                    key = meridian.getMapKey();
            }
            if (m_MapView != null) {
                m_MapView.setMapKey(key);
                m_MapView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void activate() {
        // The listener is added before the map is activated, so location updates also arrive while
        // the map loads.
        super.activate();
        Tracker.getInstance().addListener(trackerListener);
        activateMap();
    }

    /**
     * Detaches and pauses the map while another panel covers this one; the parent check keeps a
     * second call from removing it twice.
     */
    @Override
    public void onPanelWillPush(ContentPanel contentPanel) {
        super.onPanelWillPush(contentPanel);

        if ((m_MapView != null) && (m_MapView.getParent() != null)) {
            m_MapView.onPause();
            removeView(m_MapView);
        }
    }

    @Override
    public void onPanelDidPop(ContentPanel contentPanel) {
        super.onPanelDidPop(contentPanel);
        if ((m_MapView != null) && (m_MapView.getParent() == null)) {
            // Index 0 puts the map back under the label and the levels button, which are drawn
            // after it.
            addView(m_MapView, 0);
            m_MapView.onResume();
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        Tracker.getInstance().removeListener(trackerListener);
        if (m_MapView != null)
            m_MapView.onPause();
    }

    @Override
    public void onPause() {
        if (m_MapView != null)
            m_MapView.onPause();
    }

    @Override
    public void onResume() {
        if (m_MapView != null)
            m_MapView.onResume();
    }

    /**
     * Example with width 1000, header 100, label 80 and button 60 pixels: the map starts at y 100,
     * the label covers y 100 to 180 over the map, and the button spans (910,210)-(970,270), half a
     * button below the label and from the right edge. The height is clamped to 0 when the header
     * is taller than the panel.
     */
    @Override
    protected void doLayout(int width, int height) {
        int x = 0;
        int y = 0;
        int labelHeight = Screen.ddpY(40);
        int buttonSize = Screen.ddpY(30);

        int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + width, y + headerHeight);
        y += headerHeight;
        height = Math.max(height - headerHeight, 0);

        if (m_MapView != null) {
            m_MapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            m_MapView.layout(x, y, x + width, y + height);
        }
        m_MapLabel.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(labelHeight, View.MeasureSpec.EXACTLY));
        m_MapLabel.layout(x, y, x + width, y + labelHeight);

        if (m_LevelsButton != null) {
            y += labelHeight;
            y += buttonSize / 2;
            x += width - (buttonSize + buttonSize / 2);
            int right = x + buttonSize;
            int bottom = y + buttonSize;
            m_LevelsButton.layout(x, y, right, bottom);
        }

    }

    @Override
    public void onMapLoadStart() {
        CyneTorLog.d(this, "Load map start");
    }

    /**
     * Clearing the candidate stops a later failure from retrying. The label, marker and pending
     * scroll need the loaded map, and relayout runs after they are set.
     */
    @Override
    public void onMapLoadFinish() {
        m_CandidateMapId = null;
        m_MapLoaded = true;
        CyneTorLog.d(this, "Load map Finished");

        Meridian.MeridianMap map = null;
        Meridian.MeridianMaps maps = Meridian.getInstance().getMaps();
        if (maps != null)
            map = maps.getMapForKey(m_MapView.getMapKey());
        if (map != null)
            m_MapLabel.setText(map.getName());
        updateTrackUser();
        updateInitialMapPosition();
        doLayout();
    }

    @Override
    public void onMapLoadFail(Throwable throwable) {
        // With no candidate pending, a failed load is only logged.
        CyneTorLog.d(this, String.format("Load map Failed [%s]", throwable.toString()));
        if (m_CandidateMapId != null) {
            // A failed load of a map picked in onSelectMap is retried once with that map's key. The
            // candidate id is cleared before the retry.
            String candidateMapId = m_CandidateMapId;
            m_CandidateMapId = null;
            m_MapView.setMapKey(Meridian.getInstance().mapKeyForIdentifier(candidateMapId));
            m_MapView.onResume();
        }
    }

    @Override
    public void onMapRenderFinish() {

    }

    @Override
    public void onMapTransformChange(Matrix matrix) {

    }

    @Override
    public void onPlacemarksLoadFinish() {

    }

    @Override
    public void onLocationUpdated(MeridianLocation meridianLocation) {

    }

    /**
     * A placemark tap goes first to the listener, then to the crowdedness popup when that mode is
     * on, otherwise to a pushed navigation panel, and returns true. Any other marker, including
     * the tracked user's, shows its callout and returns false.
     */
    @Override
    public boolean onMarkerSelect(Marker marker) {
        CyneTorLog.d(this, String.format("onMarkerSelect: %s",
                marker.getName()));
        boolean selected = false;
        if (marker instanceof PlacemarkMarker) {
            Placemark placemark = ((PlacemarkMarker)marker).getPlacemark();
            if(m_Listener != null){
                m_Listener.didSelectPOI(placemark);
                marker.setShowsCallout(false);
                selected = true;
            } else if(m_DoCrowdedness){
                ExploreCrowdednessPanel popupPanel = new ExploreCrowdednessPanel(getContext(), placemark);
                showPopupPanel(popupPanel);
                selected = true;
                //don't show onscreen callout.
                marker.setShowsCallout(false);
            } else{
                ExploreStadiumNavigatePanel navigatePanel = new ExploreStadiumNavigatePanel(getContext(), null, placemark, ExploreStadiumNavigatePanel.NavigationQuery.All);
                pushContentPanel(navigatePanel);
                selected = true;
            }
        } else {
            marker.setShowsCallout(true);
        }
        return selected;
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

    /**
     * Only placemark markers open navigation and return true; any other marker returns false.
     */
    @Override
    public boolean onDirectionsClick(Marker marker) {
        boolean directions = false;
        if (marker instanceof PlacemarkMarker) {
            ExploreStadiumNavigatePanel navigatePanel = new ExploreStadiumNavigatePanel(getContext(), null, ((PlacemarkMarker) marker).getPlacemark(), ExploreStadiumNavigatePanel.NavigationQuery.All);
            pushContentPanel(navigatePanel);
            directions = true;
        } else if (marker instanceof TrackUserMarker) {
            if (key != null) {
                if (userLocationInfo != null) {
                    // directions to a tracked user are not offered
                }
            }
        }
        return directions;
    }

    @Override
    public void onDirectionsReroute() {

    }

    @Override
    public boolean onDirectionsStart() {
        return false;
    }

    @Override
    public boolean onRouteStepIndexChange(int i) {
        return false;
    }

    @Override
    public boolean onDirectionsError(Throwable throwable) {
        return false;
    }

    @Override
    public boolean onDirectionsClosed() {
        return false;
    }

    @Override
    public void onUseAccessiblePathsChange() {

    }

    /**
     * A null map is ignored. The map view's null case is caught by the surrounding catch, along
     * with lookup errors.
     */
    @Override
    public void onSelectMap(Meridian.MeridianMap map) {
        try {
            if (map != null) {
                mapId = map.getId();
                m_CandidateMapId = map.getId();
                key = Meridian.getInstance().mapKeyForIdentifier(map.getId());
                m_MapView.setMapKey(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the map view and the levels button use this handler, so a click on either opens the
     * levels popup for the current map's id. Nothing happens before a map key is set.
     */
    @Override
    public void onClick(View v) {
        if (m_MapView == null || m_MapView.getMapKey() == null)
            return;
        ExploreLevelsPanel levelsPanel = new ExploreLevelsPanel(getContext(), m_MapView.getMapKey().getId(), this);
        showPopupPanel(levelsPanel);
    }

    /**
     * Used by both the tracker listener and the constructor.
     */
    private void setUserLocationInfo(Tracker.UserLocationInfo userLocationInfo) {
        this.userLocationInfo = userLocationInfo;
        updateTrackUser();
        updateInitialMapPosition();
    }

    /**
     * The first location replaces the map's marker list with one holding only the user marker;
     * later updates only move it. A null location removes the marker from the map's list.
     */
    private void updateTrackUser() {
        if (m_MapView != null) {
            if (userLocationInfo != null) {
                if (userMarker == null) {
                    ArrayList<Marker> markerList = new ArrayList<Marker>();
                    userMarker = new TrackUserMarker(userLocationInfo.getMapX(), userLocationInfo.getMapY());
                    userMarker.setName(userLocationInfo.getDisplayName());
                    markerList.add(userMarker);
                    m_MapView.setMarkers(markerList);
                } else {
                    userMarker.setPosition(userLocationInfo.getMapX(), userLocationInfo.getMapY());
                }
            } else {
                if (userMarker != null) {
                    m_MapView.getMarkers().remove(userMarker);
                    userMarker = null;
                }
            }
        }
    }

    /**
     * Runs only once the map has loaded and a rect, size or rotation is pending. A size without a
     * rect waits until the user's location is known. A rect wins over a size; for example, size
     * 200×100 with the user at (500,300) gives (400,250)-(600,350).
     */
    private void updateInitialMapPosition() {
        if ((m_MapView != null) && m_MapLoaded) {
            if ((m_InitialMapRect != null) || (m_InitialMapSize != null) || (m_InitialMapRotation != 0.0f)) {
                if (m_InitialMapRect != null || (m_InitialMapSize == null) || userLocationInfo != null) {
                    RectF mapRect = null;
                    if (m_InitialMapRect != null)
                        mapRect = m_InitialMapRect;
                    else if (m_InitialMapSize != null)
                        mapRect = new RectF(
                                userLocationInfo.getMapX() - m_InitialMapSize.width() / 2, userLocationInfo.getMapY() - m_InitialMapSize.height() / 2,
                                userLocationInfo.getMapX() + m_InitialMapSize.width() / 2, userLocationInfo.getMapY() + m_InitialMapSize.height() / 2);
                    final float mapHeading = m_InitialMapRotation;
                    final RectF initialMapRect = mapRect;
                    if (initialMapRect != null) {
                        // The zero-delay timer runs on its own thread, cancels itself and posts
                        // the scroll to the UI thread, so the scroll runs after this call and the
                        // layout that follows it in onMapLoadFinish.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        m_MapView.scrollToRect(initialMapRect, mapHeading, true);
                                    }
                                });
                            }
                        }, 0);
                    }

                    // Clearing all three fields makes the initial position a one-time action, even
                    // when no scroll was scheduled.
                    m_InitialMapRect = null;
                    m_InitialMapSize = null;
                    m_InitialMapRotation = 0;
                }
            }
        }
    }

}
