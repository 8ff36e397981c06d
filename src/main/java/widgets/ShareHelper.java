/*
 * Opens the system chooser to send one image or video Uri to another app. The file name goes in
 * both the subject and the text, and the read-grant flag lets the receiving app open the content
 * Uri.
 */
package widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import model.FeatureSettings;

public class ShareHelper {
    private final Activity activity;

    public ShareHelper(Activity activity, FeatureSettings shareSettings) {
        this.activity = activity;
    }

    public void shareImage(String title, Uri uri, String name) {
        share(title, uri, name, "image/jpeg");
    }

    public void shareVideo(String title, Uri uri, String name) {
        share(title, uri, name, "video/mp4");
    }

    private void share(String title, Uri uri, String name, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser shows the given title above the list of apps.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
