/*
 * Holds one image file name, fixed at construction.
 */
package model;

public class ImageFile {
    private final String filename;

    public ImageFile(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
