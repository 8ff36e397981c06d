/*
 * Maps a position label to a column slot and a row slot, and turns those slots into the top-left
 * pixel of a watermark.
 */
package styles;

import utils.Coordinates;

/**
 * Where a watermark sits on the image. Column and row are 0 (start), 1 (centre) or 2 (end).
 */
public enum ImagePosition {
    TOP_LEFT("top-left", 0, 0),
    TOP_CENTER("top-center", 1, 0),
    TOP_RIGHT("top-right", 2, 0),
    CENTER("center", 1, 1),
    BOTTOM_LEFT("bottom-left", 0, 2),
    BOTTOM_CENTER("bottom-center", 1, 2),
    BOTTOM_RIGHT("bottom-right", 2, 2);

    private final String name;
    private final int column;
    private final int row;

    ImagePosition(String name, int column, int row) {
        this.name = name;
        this.column = column;
        this.row = row;
    }

    public static ImagePosition fromString(String s) {
        for (ImagePosition position : values()) {
            if (position.name.equals(s)) {
                return position;
            }
        }
        // Unknown labels, null and constant names such as "TOP_LEFT" all fall back to this
        // position.
        return BOTTOM_RIGHT;
    }

    public static Coordinates calculate(ImagePosition position, int imageW, int imageH, int w, int h, int margin) {
        return new Coordinates(place(position.column, imageW, w, margin), place(position.row, imageH, h, margin));
    }

    /**
     * For an image width of 1080, a watermark width of 200 and a margin of 20: slot 0 gives 20,
     * slot 1 gives (1080 - 200) / 2 = 440 and ignores the margin, and slot 2 gives 1080 - 200 - 20
     * = 860.
     */
    private static int place(int slot, int total, int size, int margin) {
        switch (slot) {
            case 0:
                return margin;
            case 1:
                return (total - size) / 2;
            default:
                return total - size - margin;
        }
    }
}
