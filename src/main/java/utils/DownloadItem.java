/*
 * An immutable pair of a URL and a file name, both fixed at construction.
 */
package utils;

public class DownloadItem {
    private final String url;
    private final String filename;

    public DownloadItem(String url, String filename) {
        this.url = url;
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }
}
