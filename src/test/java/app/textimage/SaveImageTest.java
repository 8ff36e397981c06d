/*
 * Robolectric tests of saving, sharing and picking a background on the text-on-image screen. Menu
 * id 202 saves and menu id 200 shares. By default the image goes to the MediaStore. With the SDK
 * level forced to 28, saving needs storage permission and writes to the public export path
 * instead. Written files are compared with the rendered preview by size and by one pixel.
 */
package app.textimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveImageTest {
    /**
     * The Uri that the shadow content resolver is expected to hand out for the first inserted
     * image; both the save test and the share test rely on it.
     */
    private static final Uri SAVED = Uri.parse("content://media/external/images/media/1");

    @Test
    public void saveImageWritesThePreviewAsJpegToTheMediaStore() {
        TextOnImageActivity activity = Screens.open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Routes whatever the app writes to SAVED into this buffer, so the bytes can be checked.
        resolver.registerOutputStream(SAVED, out);
        menu(activity, 202);
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/TextOnImage", values.get(MediaColumns.RELATIVE_PATH));
        assertEquals("C01-JHN-3-16.jpg", values.get(MediaColumns.DISPLAY_NAME));
        assertJpegOf(activity, out.toByteArray());
        assertEquals("Saved to " + SAVED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareImageOffersTheSavedImageWithTheReferenceTitle() {
        TextOnImageActivity activity = Screens.open();
        menu(activity, 200);
        // The stream Uri must equal SAVED, so this test expects sharing to store the image first.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SAVED, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("John 3:16", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aPhotoFromThePickerBecomesTheBackground() throws Exception {
        TextOnImageActivity activity = Screens.open();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/picker/9");
        // Serves a 64x48 magenta PNG for the photo Uri, so a pixel check can tell the new
        // background apart.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Cell 0 of the background grid opens the system photo picker.
        clickPickItem(activity);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The background loads asynchronously, so the test polls up to 100 times, about 5 seconds
        // in all, until pixel (2, 2) turns magenta.
        for (int i = 0; i < 100 && Screens.preview(activity).getPixel(2, 2) != Color.MAGENTA; i++) {
            Screens.idle();
            Thread.sleep(50);
        }
        assertEquals(Color.MAGENTA, Screens.preview(activity).getPixel(2, 2));
    }

    @Test
    public void belowAndroid10SavingNeedsPermissionAndGoesToTheExportPath() throws Exception {
        TextOnImageActivity activity = Screens.open();
        File export = new File(Environment.getExternalStoragePublicDirectory("Pictures"), "TextOnImage/C01-JHN-3-16.jpg");
        // On a device the public folders are in the external storage root
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The real level is saved here and restored in finally, so the forced level 28 cannot leak
        // into later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ShadowActivity shadow = shadowOf(activity);
            menu(activity, 202);
            // Without permission, save, share and pick each request permission with their own
            // codes: 204, 205 and 210.
            assertEquals(204, shadow.getLastRequestedPermission().requestCode);
            menu(activity, 200);
            assertEquals(205, shadow.getLastRequestedPermission().requestCode);
            clickPickItem(activity);
            assertEquals(210, shadow.getLastRequestedPermission().requestCode);
            // None of the refused attempts may have written the export file.
            assertFalse(export.exists());
            // Granting both storage permissions lets the next save go through.
            shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
            menu(activity, 202);
            assertJpegOf(activity, Files.readAllBytes(export.toPath()));
            // The saved path must also be handed to the media scanner.
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(export.getPath()));
            assertEquals("Saved to " + export, ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static void menu(TextOnImageActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void assertJpegOf(TextOnImageActivity a, byte[] bytes) {
        // A JPEG starts with the bytes FF D8.
        assertTrue("JPEG", bytes.length > 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8);
        Bitmap preview = Screens.preview(a), jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(preview.getWidth() + "x" + preview.getHeight(), jpeg.getWidth() + "x" + jpeg.getHeight());
        // JPEG is lossy, so the pixel is compared by luminance within 0.05 rather than exactly.
        assertEquals(Color.luminance(preview.getPixel(2, 2)), Color.luminance(jpeg.getPixel(2, 2)), 0.05);
    }

    private static void clickPickItem(TextOnImageActivity a) {
        // The first pager page holds the background grid as its first child.
        ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(R.id.view_pager)).getChildAt(0);
        ((RecyclerView) page.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idle();
    }
}
