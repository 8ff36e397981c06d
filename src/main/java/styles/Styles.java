/*
 * Holds the colour theme table together with the name of the active theme, which is what
 * ColorThemes.getColor takes as its theme argument.
 */
package styles;

public class Styles {
    private final ColorThemes colorThemes;
    private final String colorTheme;

    public Styles(ColorThemes colorThemes, String colorTheme) {
        this.colorThemes = colorThemes;
        this.colorTheme = colorTheme;
    }

    public ColorThemes getColorThemes() {
        return colorThemes;
    }

    public String getColorTheme() {
        return colorTheme;
    }
}
