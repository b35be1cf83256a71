// Stand-in for the indoor-maps SDK's map view (a renderer): a plain View that loads the map and its placemarks from the
// venue (see internal/Venue), holds its markers, options and route, draws them as flat shapes, follows the device
// location stand-in when asked to show the user, advances route steps from it, and calls the panels' listeners
// (a tap selects a marker; a second tap on its callout is a callout click, or directions when not consumed).
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.Venue;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    public interface MapEventListener {
        void onMapLoadStart();
        void onMapLoadFinish();
        void onMapLoadFail(Throwable error);
        void onMapRenderFinish();
        void onMapTransformChange(Matrix transform);
        void onPlacemarksLoadFinish();
        void onLocationUpdated(MeridianLocation location);
    }

    public interface MarkerEventListener {
        boolean onMarkerSelect(Marker marker);
        boolean onMarkerDeselect(Marker marker);
        Marker markerForPlacemark(Placemark placemark);
        boolean onCalloutClick(Marker marker);
    }

    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);
        void onDirectionsReroute();
        boolean onDirectionsStart();
        boolean onRouteStepIndexChange(int step);
        boolean onDirectionsError(Throwable error);
        boolean onDirectionsClosed();
        void onUseAccessiblePathsChange();
    }

    private MapOptions m_Options = new MapOptions();
    private MapEventListener m_MapListener;
    private MarkerEventListener m_MarkerListener;
    private DirectionsEventListener m_DirectionsListener;
    private EditorKey m_AppKey;
    private EditorKey m_MapKey;
    private Venue.Map m_Map;
    private int m_LoadId = 0;
    private boolean m_Loading = false;
    private boolean m_Resumed = false;
    private boolean m_RenderReported = false;
    private final List<Marker> m_Markers = new ArrayList<>();
    private final List<Marker> m_PlacemarkMarkers = new ArrayList<>();
    private Marker m_Selected;
    private Route m_Route;
    private int m_StepIndex = 0;
    private boolean m_ShowsUserLocation = false;
    private MeridianLocationManager m_LocationManager;
    private MeridianLocation m_UserLocation;
    private RectF m_VisibleRect;
    private float m_Heading = 0;
    private final Matrix m_Matrix = new Matrix();
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_Dp;

    public MapView(Context context) {
        super(context);
        m_Dp = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    public void setMapEventListener(MapEventListener listener) { m_MapListener = listener; }
    public void setMarkerEventListener(MarkerEventListener listener) { m_MarkerListener = listener; }
    public void setDirectionsEventListener(DirectionsEventListener listener) { m_DirectionsListener = listener; }
    public void setAppKey(EditorKey appKey) { m_AppKey = appKey; }
    public MapOptions getOptions() { return m_Options; }

    public void setOptions(MapOptions options) {
        m_Options = options;
        invalidate();
    }

    public EditorKey getMapKey() { return m_MapKey; }

    public void setMapKey(EditorKey mapKey) {
        m_MapKey = mapKey;
        m_Map = null;
        m_PlacemarkMarkers.clear();
        m_Loading = false;
        if (m_Resumed && mapKey != null) load();
        invalidate();
    }

    public List<Marker> getMarkers() { return m_Markers; }

    public void setMarkers(List<Marker> markers) {
        m_Markers.clear();
        m_Markers.addAll(markers);
        for (Marker m : markers) m.m_View = this;
        invalidate();
    }

    public void setRoute(Route route) {
        m_Route = route;
        m_StepIndex = 0;
        if (route != null && !route.getSteps().isEmpty()) {
            EditorKey first = route.getSteps().get(0).getMap();
            if (m_MapKey == null || !sameMap(m_MapKey, first)) setMapKey(first);
            if (m_DirectionsListener != null) {
                m_DirectionsListener.onDirectionsStart();
                m_DirectionsListener.onRouteStepIndexChange(0);
            }
        } else if (m_DirectionsListener != null) {
            m_DirectionsListener.onDirectionsClosed();
        }
        invalidate();
    }

    public void setShowsUserLocation(boolean shows) {
        m_ShowsUserLocation = shows;
        updateLocationManager();
    }

    public void scrollToRect(RectF rect, float heading, boolean animated) {
        m_VisibleRect = new RectF(rect);
        m_Heading = heading;
        updateMatrix();
    }

    public void onResume() {
        m_Resumed = true;
        if (m_MapKey != null && m_Map == null && !m_Loading) load();
        updateLocationManager();
    }

    public void onPause() {
        m_Resumed = false;
        updateLocationManager();
    }

    private static boolean sameMap(EditorKey a, EditorKey b) {
        return a.getId() != null && a.getId().equalsIgnoreCase(b.getId());
    }

    private void load() {
        final int loadId = ++m_LoadId;
        final EditorKey mapKey = m_MapKey;
        m_Loading = true;
        if (m_MapListener != null) m_MapListener.onMapLoadStart();
        Venue.load(m_AppKey != null ? m_AppKey : mapKey.getParent(), new Venue.Answer<Venue>() {
            @Override
            public void onAnswer(Venue venue) {
                if (loadId != m_LoadId) return;
                Venue.Map map = venue.map(mapKey.getId());
                if (map == null) {
                    onError(new IllegalArgumentException("No map " + mapKey.getId()));
                    return;
                }
                m_Loading = false;
                m_Map = map;
                m_RenderReported = false;
                m_PlacemarkMarkers.clear();
                for (Venue.Entry e : venue.placemarks) {
                    if (!e.mapId.equalsIgnoreCase(map.key.getId())) continue;
                    Marker m = (m_MarkerListener != null) ? m_MarkerListener.markerForPlacemark(e.placemark) : null;
                    if (m == null) m = new PlacemarkMarker(e.placemark);
                    m.m_View = MapView.this;
                    m_PlacemarkMarkers.add(m);
                }
                updateMatrix();
                if (m_MapListener != null) {
                    m_MapListener.onMapLoadFinish();
                    m_MapListener.onPlacemarksLoadFinish();
                }
            }

            @Override
            public void onError(Throwable error) {
                if (loadId != m_LoadId) return;
                m_Loading = false;
                if (m_MapListener != null) m_MapListener.onMapLoadFail(error);
            }
        });
    }

    private void updateLocationManager() {
        boolean wanted = m_ShowsUserLocation && m_Resumed;
        if (wanted && m_LocationManager == null) {
            m_LocationManager = new MeridianLocationManager(getContext(), m_AppKey);
            m_LocationManager.setListener(new MeridianLocationManager.LocationUpdateListener() {
                @Override
                public void onLocationUpdate(MeridianLocation location) { onUserLocation(location); }
                @Override
                public void onLocationError(Throwable error) {}
                @Override
                public void onEnableBluetoothRequest() {}
                @Override
                public void onEnableGPSRequest() {}
                @Override
                public void onEnableWiFiRequest() {}
            });
            m_LocationManager.startListeningForLocation();
        } else if (!wanted && m_LocationManager != null) {
            m_LocationManager.stopListeningForLocation();
            m_LocationManager = null;
        }
    }

    private void onUserLocation(MeridianLocation location) {
        m_UserLocation = location;
        if (m_MapListener != null) m_MapListener.onLocationUpdated(location);
        boolean autoAdvance;
        try {
            autoAdvance = Meridian.getShared().getAutoAdvanceRoutes();
        } catch (IllegalStateException e) {
            autoAdvance = true;
        }
        if (m_Route != null && autoAdvance) {
            // The step nearest the user (from the current one on) becomes the current step.
            int best = m_StepIndex;
            double bestD = Double.MAX_VALUE;
            List<RouteStep> steps = m_Route.getSteps();
            for (int i = m_StepIndex; i < steps.size(); i++) {
                RouteStep s = steps.get(i);
                if (!sameMap(s.getMap(), location.getMap())) continue;
                double d = segmentDistance(location.getPoint(), s.getFrom(), s.getTo());
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
            if (best != m_StepIndex) {
                m_StepIndex = best;
                if (m_MapKey == null || !sameMap(m_MapKey, steps.get(best).getMap())) setMapKey(steps.get(best).getMap());
                if (m_DirectionsListener != null) m_DirectionsListener.onRouteStepIndexChange(best);
            }
        }
        invalidate();
    }

    private static double segmentDistance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
        double t = (len == 0) ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    private RectF mapBounds() {
        float w = (float) m_Map.width, h = (float) m_Map.height;
        if (w <= 0 || h <= 0) {
            for (Marker m : m_PlacemarkMarkers) {
                w = Math.max(w, m.m_X * 1.1f);
                h = Math.max(h, m.m_Y * 1.1f);
            }
        }
        return new RectF(0, 0, w > 0 ? w : 1000, h > 0 ? h : 1000);
    }

    private void updateMatrix() {
        m_Matrix.reset();
        if (m_Map != null && getWidth() > 0 && getHeight() > 0) {
            RectF view = new RectF(0, 0, getWidth(), getHeight());
            m_Matrix.setRectToRect(m_VisibleRect != null ? m_VisibleRect : mapBounds(), view, Matrix.ScaleToFit.CENTER);
            m_Matrix.postRotate(-m_Heading, view.centerX(), view.centerY());
            if (m_MapListener != null) m_MapListener.onMapTransformChange(new Matrix(m_Matrix));
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private PointF toView(float x, float y) {
        float[] p = {x, y};
        m_Matrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFDDDDDD);
        if (m_Map == null) return;
        RectF bounds = mapBounds();
        float[] corners = {bounds.left, bounds.top, bounds.right, bounds.top, bounds.right, bounds.bottom, bounds.left, bounds.bottom};
        m_Matrix.mapPoints(corners);
        android.graphics.Path floor = new android.graphics.Path();
        floor.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) floor.lineTo(corners[i], corners[i + 1]);
        floor.close();
        m_Paint.setStyle(Paint.Style.FILL);
        m_Paint.setColor(Color.WHITE);
        canvas.drawPath(floor, m_Paint);
        if (m_Route != null) {
            m_Paint.setStrokeWidth(4 * m_Dp);
            for (int i = 0; i < m_Route.getSteps().size(); i++) {
                RouteStep s = m_Route.getSteps().get(i);
                if (!sameMap(s.getMap(), m_Map.key)) continue;
                m_Paint.setColor(i == m_StepIndex ? 0xFF1E88E5 : 0xFF90CAF9);
                PointF a = toView(s.getFrom().x, s.getFrom().y), b = toView(s.getTo().x, s.getTo().y);
                canvas.drawLine(a.x, a.y, b.x, b.y, m_Paint);
            }
        }
        for (Marker m : m_PlacemarkMarkers) drawMarker(canvas, m, 0xFF607D8B);
        for (Marker m : m_Markers) drawMarker(canvas, m, 0xFFE53935);
        if (m_UserLocation != null && m_UserLocation.getMap() != null && sameMap(m_UserLocation.getMap(), m_Map.key)) {
            PointF u = toView(m_UserLocation.getPoint().x, m_UserLocation.getPoint().y);
            m_Paint.setColor(Color.WHITE);
            canvas.drawCircle(u.x, u.y, 8 * m_Dp, m_Paint);
            m_Paint.setColor(0xFF1E88E5);
            canvas.drawCircle(u.x, u.y, 6 * m_Dp, m_Paint);
        }
        m_Paint.setTextSize(14 * m_Dp);
        if (m_Selected != null && m_Selected.m_ShowsCallout && m_Selected.getName() != null) {
            PointF p = toView(m_Selected.m_X, m_Selected.m_Y);
            drawLabel(canvas, m_Selected.getName(), p.x - m_Paint.measureText(m_Selected.getName()) / 2, p.y - 16 * m_Dp);
        }
        if (!m_Options.HIDE_MAP_LABEL && m_Map.name != null) drawLabel(canvas, m_Map.name, 8 * m_Dp, 24 * m_Dp);
        if (!m_Options.HIDE_STEP_LABEL && m_Route != null && m_StepIndex < m_Route.getSteps().size()) {
            drawLabel(canvas, m_Route.getSteps().get(m_StepIndex).getInstructions(), 8 * m_Dp, getHeight() - 12 * m_Dp);
        }
        if (!m_RenderReported) {
            m_RenderReported = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (m_MapListener != null) m_MapListener.onMapRenderFinish();
                }
            });
        }
    }

    private void drawMarker(Canvas canvas, Marker m, int color) {
        PointF p = toView(m.m_X, m.m_Y);
        Bitmap b = m.getBitmap();
        if (b != null) {
            canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight() / 2f, null);
        } else {
            m_Paint.setStyle(Paint.Style.FILL);
            m_Paint.setColor(m == m_Selected ? 0xFFFF9800 : color);
            canvas.drawCircle(p.x, p.y, 5 * m_Dp, m_Paint);
        }
    }

    private void drawLabel(Canvas canvas, String text, float x, float baseline) {
        float w = m_Paint.measureText(text);
        m_Paint.setColor(0xCC000000);
        canvas.drawRect(x - 4 * m_Dp, baseline - 16 * m_Dp, x + w + 4 * m_Dp, baseline + 5 * m_Dp, m_Paint);
        m_Paint.setColor(Color.WHITE);
        canvas.drawText(text, x, baseline, m_Paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && m_Map != null) {
            Marker hit = markerAt(event.getX(), event.getY());
            if (hit != null) {
                setPressed(false);
                tap(hit);
                return true;
            }
            if (m_Selected != null) {
                Marker old = m_Selected;
                m_Selected = null;
                if (m_MarkerListener != null) m_MarkerListener.onMarkerDeselect(old);
                invalidate();
            }
        }
        return super.onTouchEvent(event);
    }

    private Marker markerAt(float x, float y) {
        Marker best = null;
        double bestD = 24 * m_Dp;
        List<Marker> all = new ArrayList<>(m_PlacemarkMarkers);
        all.addAll(m_Markers);
        for (Marker m : all) {
            PointF p = toView(m.m_X, m.m_Y);
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    private void tap(Marker marker) {
        if (marker == m_Selected) {
            if (marker.m_ShowsCallout && m_MarkerListener != null && !m_MarkerListener.onCalloutClick(marker)
                    && m_DirectionsListener != null) {
                m_DirectionsListener.onDirectionsClick(marker);
            }
            return;
        }
        if (m_Selected != null && m_MarkerListener != null) m_MarkerListener.onMarkerDeselect(m_Selected);
        m_Selected = marker;
        if (m_MarkerListener != null) m_MarkerListener.onMarkerSelect(marker);
        invalidate();
    }
}
