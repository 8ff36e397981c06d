/*
 * Callbacks reporting the path and URI of each saved image or video.
 */
package host;

import android.net.Uri;

public interface ExportListener {
    void onImageSaved(String path, Uri uri);

    void onVideoSaved(String path, Uri uri, String imagePath);
}
