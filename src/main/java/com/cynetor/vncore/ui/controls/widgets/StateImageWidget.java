/*
 * Shows one of several image URLs, picked by an index, so one widget can switch pictures for
 * different states. setData reads the URL list, the starting index and an optional
 * "meta-url-state" rule. applyMetaData later uses that rule's "@key" to pick a new index from the
 * supplied values, and update loads the URL at the current index into the image control. The
 * static create factory returns a subclass when the key names Bluetooth or location state, and
 * those subclasses take the index from the device on every update.
 */
package com.cynetor.vncore.ui.controls.widgets;

import android.content.Context;

import com.cynetor.vncore.utils.Device;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateImageWidget extends Widget.ImageWidget {
    private List<String> urlStates = new ArrayList<>();
    /**
     * Position in urlStates of the shown image; an index outside the list makes getUrl return
     * null.
     */
    protected int urlStateIndex;

    public StateImageWidget(Context context) {
        super(context);
    }

    @Override
    public void setData(JSONObject contentData, String envUrl, double baseWidth, double baseHeight, ActionListener actionListener) {
        super.setData(contentData, envUrl, baseWidth, baseHeight, actionListener);
        if (contentData != null) {
            JSONObject metaUrlStateData = contentData.optJSONObject("meta-url-state");
            if (metaUrlStateData != null) {
                // Stored in metaData so that applyMetaData can find the rule's key later.
                metaData.put("meta-url-state", metaUrlStateData);
            }

            JSONArray urlStatesData = contentData.optJSONArray("url-states");
            if (urlStatesData != null) {
                urlStates = Utils.JSON.optList(urlStatesData);
            }

            urlStateIndex = Utils.JSON.optInt(contentData, "url-state", 0);

        }
    }

    @Override
    public void applyMetaData(Map<String, Object> values) {
        super.applyMetaData(values);
        if (values != null) {
            JSONObject metaUrlStateData = metaData.get("meta-url-state");
            if (metaUrlStateData != null) {
                String key = metaUrlStateData.optString("@key");
                if (key != null) {
                    if (values.containsKey(key)) {
                        // The value under the key must be an Integer, or the cast throws; an index
                        // equal to the current one changes nothing.
                        int urlStateIndex = (Integer)values.get(key);
                        if (urlStateIndex != this.urlStateIndex) {
                            this.urlStateIndex = urlStateIndex;

                            String url = getUrl();
                            setUrlMetaData(url);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void update() {
        String url = getUrl();
        url = validateUrl(url);
        // When validateUrl gives null, m_Url and the shown image stay as they were.
        if (url != null) {
            m_Url = url;
            m_ImageControl.update(m_Url);
        }
    }

    public void setUrlStateIndex(int index) {
        // The image reloads only when the index actually changes.
        if (urlStateIndex != index) {
            urlStateIndex = index;

            update();
        }
    }

    private String getUrl() {
        return (urlStates != null && urlStateIndex >= 0 && urlStateIndex < urlStates.size())
                ? urlStates.get(urlStateIndex) : null;
    }


    /**
     * Creates the correct widget given the data set
     * @param context given context
     * @param param the widget configuration param
     * @return a widget (Widget type)
     */
    public static Widget create(Context context, JSONObject param) {
        if (param != null) {
            JSONObject metaUrl = param.optJSONObject("meta-url-state");
            if (metaUrl != null && metaUrl.has("@key")) {
                String key = metaUrl.optString("@key", "unknown");
                // Other keys, or a missing rule, fall through to the plain widget.
                switch (key) {
                    case "bluetooth_enabled":
                        return new BluetoothStateImage(context);
                    case "location_enabled":
                        return new LocationStateImage(context);
                }
            }
        }
        return new StateImageWidget(context);
    }


    public static class BluetoothStateImage extends StateImageWidget {
        public BluetoothStateImage(Context context) {
            super(context);
        }
        @Override
        public void update() {
            boolean checked = Device.Bluetooth.isBluetoothOn();
            // Bluetooth on maps to the first URL and off to the second, so url-states needs two
            // entries; any index set earlier is overwritten on each update.
            urlStateIndex = checked ? 0 : 1;
            super.update();
        }
    }

    public static class LocationStateImage extends StateImageWidget {
        public LocationStateImage(Context context) {
            super(context);
        }
        @Override
        public void update() {
            boolean checked = Device.Location.isLocationServicesOn();
            // Same mapping as BluetoothStateImage: location services on shows the first URL and
            // off shows the second.
            urlStateIndex = checked ? 0 : 1;
            super.update();
        }
    }
}
