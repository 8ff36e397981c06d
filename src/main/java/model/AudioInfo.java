/*
 * Mutable record of one audio file: its path, whether it was downloaded, and an error message.
 * Each starts null or false until set.
 */
package model;

public class AudioInfo {
    private String path;
    private boolean downloaded;
    private String errorMessage;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
