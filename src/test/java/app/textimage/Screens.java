/*
 * Test helpers that start TextOnImageActivity through Robolectric with the reference, text and
 * ref-text extras. After the launch they drain the main looper so posted rendering has run, and
 * then read back the fragment and the preview bitmap. Tests call open first and pass its activity
 * to fragment or preview, and they call idle again after any action that posts work.
 */
package app.textimage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts TextOnImageActivity with a verse as the app's caller does, and reads its preview.
 */
final class Screens {
    static final String VERSE = "For God so loved the world, that he gave his only Son.";

    static TextOnImageActivity open(String reference, String text, String referenceText) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextOnImageActivity.class)
                .putExtra("reference", reference).putExtra("text", text).putExtra("ref-text", referenceText);
        TextOnImageActivity activity = Robolectric.buildActivity(TextOnImageActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static TextOnImageActivity open() {
        return open("C01.JHN.3.16", VERSE, "John 3:16");
    }

    static TextOnImageFragment fragment(TextOnImageActivity activity) {
        return (TextOnImageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap preview(TextOnImageActivity activity) {
        ImageView view = activity.findViewById(R.id.image_view);
        // The drawable must be a BitmapDrawable; the bitmap itself is returned, so callers copy it
        // before comparing against a later render.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
