/*
 * Caches one font face per name, built from the asset file that the app's font settings give for
 * that name.
 */
package media;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import books.AppDefinition;
import styles.Font;

public class FontProvider {
    private final Map<String, FontFace> fonts = new HashMap<>();

    /**
     * Loads the named font from the assets once. An unknown name gives the default typeface.
     */
    public FontFace loadFont(Context context, AppDefinition appDefinition, String name) {
        FontFace face = fonts.get(name);
        if (face == null) {
            Font font = appDefinition.getConfig().getFontSettings().getFont(name);
            Typeface typeface = font != null ? Typeface.createFromAsset(context.getAssets(), font.getFilename()) : Typeface.DEFAULT;
            face = new FontFace(typeface);
            // The default typeface given to an unknown name is cached too, so later changes to the
            // font settings do not reach a name that was already requested.
            fonts.put(name, face);
        }
        return face;
    }
}
