/*
 * Immutable pair of a font's display name and its file name; FontSet looks fonts up by the name.
 */
package styles;

public class Font {
    private final String name;
    private final String filename;

    public Font(String name, String filename) {
        this.name = name;
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }
}
