/*
 * Turns a JSON payload of events into value objects that each hold an event's uuid, name and site
 * name. The nested List reads the "events" array of a wrapper object and builds one AvailableEvent
 * per element. Each AvailableEvent copies its three strings once, at construction, and nothing in
 * this class changes them afterwards.
 */
package com.cynetor.vncore.data.tickets;

import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailableEvent {

    private String eventUuid;
    private String name;
    private String siteName;

    public AvailableEvent(final JSONObject object) {
        load(object);
    }

    private void load(final JSONObject object) {

        // Each field is read with null passed as the fallback value.
        eventUuid = Utils.JSON.optString(object, "event_uuid", null);
        name = Utils.JSON.optString(object, "name", null);
        siteName = Utils.JSON.optString(object, "site_name", null);
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public String getName() {
        return name;
    }

    public String getSiteName() {
        return siteName;
    }


    public static class List extends ArrayList<AvailableEvent> {

        private static final long serialVersionUID = 1L;

        /*
         * ===============================================================
         *  Construction
         * ===============================================================
         */

        public List() {
        }

        public List(final JSONObject object) {
            load(object);
        }

        /**
         * Returns null rather than an empty list when given no object, so callers can tell a
         * missing payload from one with no events.
         */
        public static List fromJSONObject(JSONObject object) {
            return (object != null) ? new List(object) : null;
        }

        /*
        * ===============================================================
        *  Data Methods
        * ===============================================================
        */

        public void load(final JSONObject object) {

            if (object != null) {
                final JSONArray array = object.optJSONArray("events");
                if (array != null) {
                    // One entry is added per array element with no filtering, so the list length
                    // matches the length of the "events" array; a missing object or array leaves
                    // the list empty.
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject obj = array.optJSONObject(i);
                        final AvailableEvent availEvent = new AvailableEvent(obj);
                        add(availEvent);
                    }
                }
            }
        }
    }
}
