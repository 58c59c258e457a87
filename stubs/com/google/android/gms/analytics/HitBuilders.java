// Stand-in for Google Analytics' HitBuilders (shrunk names): builds the field map of one hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;


public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();

        public EventBuilder() {
            map.put("&t", "event");
        }

        /** setCategory */
        public EventBuilder a(String category) {
            map.put("&ec", category);
            return this;
        }

        /** setAction */
        public EventBuilder b(String action) {
            map.put("&ea", action);
            return this;
        }

        /** setLabel */
        public EventBuilder c(String label) {
            map.put("&el", label);
            return this;
        }

        /** setValue */
        public EventBuilder a(long value) {
            map.put("&ev", String.valueOf(value));
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<>(map);
        }
    }

    public static class ScreenViewBuilder {
        /** build */
        public Map<String, String> a() {
            Map<String, String> map = new HashMap<>();
            map.put("&t", "screenview");
            return map;
        }
    }
}
