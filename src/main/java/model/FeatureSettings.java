/*
 * Typed lookups in a JSON object of feature settings. A null object is treated as empty, and
 * missing keys give false, 0 or an empty string.
 */
package model;

import org.json.JSONObject;

public class FeatureSettings {
    private final JSONObject settings;

    public FeatureSettings(JSONObject settings) {
        this.settings = settings != null ? settings : new JSONObject();
    }

    public boolean isEnabled(String key) {
        return settings.optBoolean(key, false);
    }

    public int getInt(String key) {
        return settings.optInt(key, 0);
    }

    public String getString(String key) {
        return settings.optString(key, "");
    }
}
