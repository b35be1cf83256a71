// Stand-in internals of the indoor-maps SDK: reads the venue (maps and placemarks) from the venue server the SDK is
// configured with, off the main thread, answering on the main looper. JSON shapes read (the same lists the app reads):
//   GET {APIBaseUri}/api/maps?appid={app id}       -> [{"id", "name", "level", "level_label", "width", "height", "units_per_meter"}, ...]
//   GET {APIBaseUri}/api/placemarks?appid={app id} -> [{"id": "<map id>_<n>", "map_id", "name", "type", "type_name", "x", "y",
//                                                      and any other text fields a query may name, e.g. "custom_1"}, ...]
// Coordinates are map units; "units_per_meter" turns them into metres (1 when missing).
package com.valrorio.meridian.internal;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Venue {
    /** Metres added for each level between two points (the walk up or down). */
    private static final double LEVEL_CHANGE_METERS = 30;
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "meridian-stand-in");
        t.setDaemon(true);
        return t;
    });

    /** An answer delivered on the main looper. */
    public interface Answer<T> {
        void onAnswer(T value);
        void onError(Throwable error);
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    public static final class Map {
        public final EditorKey key;
        public final String name, levelLabel;
        public final double level, width, height, unitsPerMeter;

        Map(JSONObject o, EditorKey app) {
            key = new EditorKey(o.optString("id"), app);
            name = o.optString("name", null);
            levelLabel = o.optString("level_label", null);
            level = o.optDouble("level", 0);
            width = o.optDouble("width", 0);
            height = o.optDouble("height", 0);
            double upm = o.optDouble("units_per_meter", 1);
            unitsPerMeter = (upm > 0) ? upm : 1;
        }
    }

    public static final class Entry {
        public final Placemark placemark;
        public final String mapId, type;
        public final JSONObject data;

        Entry(JSONObject o, EditorKey app) {
            data = o;
            mapId = o.optString("map_id", o.optString("id").split("_")[0]);
            type = o.optString("type", null);
            placemark = new Placemark(new EditorKey(o.optString("id"), new EditorKey(mapId, app)),
                    o.optString("name", null), o.optString("type_name", null), (float) o.optDouble("x", 0), (float) o.optDouble("y", 0));
        }
    }

    public final List<Map> maps = new ArrayList<>();
    public final List<Entry> placemarks = new ArrayList<>();

    /** Fetches the venue of an app key. */
    public static void load(final EditorKey app, Answer<Venue> answer) {
        background(() -> {
            if (app == null || app.getId() == null) throw new IllegalArgumentException("No app key");
            Venue venue = new Venue();
            JSONArray maps = new JSONArray(http("GET", url("api/maps", app), null));
            for (int i = 0; i < maps.length(); i++) venue.maps.add(new Map(maps.getJSONObject(i), app));
            JSONArray pms = new JSONArray(http("GET", url("api/placemarks", app), null));
            for (int i = 0; i < pms.length(); i++) venue.placemarks.add(new Entry(pms.getJSONObject(i), app));
            return venue;
        }, answer);
    }

    /** Sends one request; the answer is the reply body. */
    public static void send(final String method, final String url, final String body, Answer<String> answer) {
        background(() -> http(method, url, body), answer);
    }

    private static <T> void background(final Work<T> work, final Answer<T> answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            try {
                final T value = work.run();
                main.post(() -> answer.onAnswer(value));
            } catch (final Exception e) {
                main.post(() -> answer.onError(e));
            }
        });
    }

    public static String url(String path, EditorKey app) {
        return Meridian.getShared().getAPIBaseUri().toString() + "/" + path + "?appid=" + Uri.encode(app.getId());
    }

    private static String http(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException(method + " " + url + " answered " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }

    /** The map with this id; an id "M_P" (a placemark's) finds map "M". */
    public Map map(String id) {
        if (id == null) return null;
        for (Map m : maps) if (id.equalsIgnoreCase(m.key.getId())) return m;
        String first = id.split("_")[0];
        for (Map m : maps) if (first.equalsIgnoreCase(m.key.getId())) return m;
        return null;
    }

    public Entry placemark(String id) {
        for (Entry e : placemarks) if (e.placemark.getKey().getId().equals(id)) return e;
        return null;
    }

    /** Straight-line metres between two map points, plus the level change when the maps differ. */
    public double meters(String mapA, PointF a, String mapB, PointF b) {
        Map ma = map(mapA), mb = map(mapB);
        double upm = (ma != null) ? ma.unitsPerMeter : 1;
        double d = Math.hypot(a.x - b.x, a.y - b.y) / upm;
        if (ma != null && mb != null) d += Math.abs(ma.level - mb.level) * LEVEL_CHANGE_METERS;
        return d;
    }

    /** Seconds to cover a distance: walking 1.4 m/s, accessible paths 1.0 m/s. */
    public static double travelSeconds(double meters, TransportType type) {
        return meters / (type == TransportType.ACCESSIBLE ? 1.0 : 1.4);
    }
}
