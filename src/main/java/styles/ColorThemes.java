package styles;

import org.json.JSONObject;

public class ColorThemes {
    /**
     * Maps a theme name to an object, which maps a colour name to a colour string.
     */
    private final JSONObject themes;

    public ColorThemes(JSONObject themes) {
        this.themes = themes;
    }

    /**
     * The colour of that name in the theme, or null when either is missing.
     */
    public String getColor(String name, String theme) {
        JSONObject colors = themes.optJSONObject(theme);
        return colors != null ? colors.optString(name, null) : null;
    }
}
