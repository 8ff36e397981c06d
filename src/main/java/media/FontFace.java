/*
 * Holds one Android typeface, set once at construction.
 */
package media;

import android.graphics.Typeface;

public class FontFace {
    private final Typeface typeface;

    public FontFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
