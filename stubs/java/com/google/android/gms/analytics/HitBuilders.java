// Stand-in for Google Analytics' hit builders: an event hit is a map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * build copies the parameter map, so later setter calls don't alter a built hit.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> m_Hit = new HashMap<>();

        public EventBuilder() {
            m_Hit.put("&t", "event");
        }

        public EventBuilder set(String name, String value) {
            m_Hit.put(name, value);
            return this;
        }

        public EventBuilder setCategory(String category) { return set("&ec", category); }
        public EventBuilder setAction(String action) { return set("&ea", action); }
        public EventBuilder setLabel(String label) { return set("&el", label); }
        public EventBuilder setValue(long value) { return set("&ev", Long.toString(value)); }

        public Map<String, String> build() {
            return new HashMap<>(m_Hit);
        }
    }
}
