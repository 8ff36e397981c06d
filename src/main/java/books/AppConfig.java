package books;

import org.json.JSONObject;

import model.ImageSets;
import styles.FontSet;

public class AppConfig {
    private final FontSet fontSettings;
    private final ImageSets imageSets;
    private final JSONObject styles;
    private final long downloadTimeout;

    public AppConfig(FontSet fontSettings, ImageSets imageSets, JSONObject styles, long downloadTimeout) {
        this.fontSettings = fontSettings;
        this.imageSets = imageSets;
        this.styles = styles;
        this.downloadTimeout = downloadTimeout;
    }

    public FontSet getFontSettings() {
        return fontSettings;
    }

    public ImageSets getImageSets() {
        return imageSets;
    }

    /**
     * A property of a style selector such as "ui.text-on-image", or null when it is not set.
     */
    public String getStyleProperty(String selector, String property) {
        JSONObject style = styles.optJSONObject(selector);
        return style != null ? style.optString(property, null) : null;
    }

    public String getColorProperty(String selector, String property) {
        return getStyleProperty(selector, property);
    }

    public long getDownloadTimeout() {
        return downloadTimeout;
    }
}
