/*
 * An ordered font list with a default chosen by name. Lookup by name returns the first match, or
 * null when nothing matches. getDefaultFont falls back to the first font, so the set needs at
 * least one font whenever the default name is absent.
 */
package styles;

import java.util.ArrayList;
import java.util.List;

public class FontSet {
    private final List<Font> fonts = new ArrayList<>();
    private final String defaultFont;

    public FontSet(String defaultFont) {
        this.defaultFont = defaultFont;
    }

    public void add(Font font) {
        fonts.add(font);
    }

    public int getFontCount() {
        return fonts.size();
    }

    public Font getDefaultFont() {
        Font font = getFont(defaultFont);
        return font != null ? font : fonts.get(0);
    }

    public List<Font> getFonts() {
        return fonts;
    }

    public Font getFont(String name) {
        for (Font font : fonts) {
            if (font.getName().equals(name)) {
                return font;
            }
        }
        return null;
    }
}
