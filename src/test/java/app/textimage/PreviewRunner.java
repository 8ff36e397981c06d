package app.textimage;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start command (see README): opens the screen for the verse given as system properties and
 * writes its rendered preview to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewRunner {
    @Test
    public void run() throws Exception {
        // Each value can be given as a system property. The defaults render John 3:16.
        TextOnImageActivity activity = Screens.open(System.getProperty("reference", "C01.JHN.3.16"),
                System.getProperty("text", Screens.VERSE), System.getProperty("refText", "John 3:16"));
        String out = System.getProperty("out", "preview.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG ignores the quality argument and keeps every pixel.
            Screens.preview(activity).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Preview written to " + out);
    }
}
