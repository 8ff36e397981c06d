/*
 * Moves media between app storage, content Uris and the shared MediaStore collections. prepare
 * creates the cache temp folder that getFilePath copies incoming content into, so prepare must run
 * first. copyToMediaStore picks a MIME type from the file name and hands a file-reading writer to
 * writeToMediaStore, which inserts the row and streams the bytes. Failures come back as null
 * rather than as exceptions.
 */
package platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import media.FileUtils;
import utils.FileHelper;

public class Storage {
    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    public void prepare() {
        FileHelper.createFolder(getTempFolder());
    }

    public String getTempFolder() {
        return FileUtils.combine(context.getCacheDir().getPath(), "temp");
    }

    /**
     * A copy of a content: Uri's data in the temp folder, named by the Uri's last path segment.
     */
    public String getFilePath(Uri uri) {
        // getName keeps only the last name part, so a segment containing slashes still lands
        // directly in the temp folder. A null segment throws here and is caught below.
        String path = FileUtils.combine(getTempFolder(), new File(uri.getLastPathSegment()).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
            FileHelper.copy(in, out);
            return path;
        } catch (IOException | RuntimeException e) {
            // A missing temp folder, an unreadable Uri and a null input stream all end here alike.
            return null;
        }
    }

    public String getPublicFolder(String fileName) {
        // Only a lowercase ".mp4" suffix counts as video; every other name goes to Pictures.
        return fileName.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
    }

    public Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public Uri copyToMediaStore(String path, String relativeFolder, String fileName) {
        // "video/mp4" also steers writeToMediaStore into the video collection, since that method
        // picks the collection by the "video/" prefix.
        String mimeType = fileName.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        return writeToMediaStore(context, fileName, mimeType, relativeFolder, out -> {
            try (InputStream in = new FileInputStream(path)) {
                FileHelper.copy(in, out);
            }
        });
    }

    public interface MediaWriter {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Inserts a file into the shared images or videos collection under relativeFolder (e.g.
     * "Pictures/MyApp") and writes it. Returns its Uri, or null when it could not be written.
     */
    public static Uri writeToMediaStore(Context context, String fileName, String mimeType, String relativeFolder, MediaWriter writer) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeFolder);
        Uri collection = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            // The row is inserted first to obtain a Uri to write into; a null Uri means the
            // provider refused the insert.
            uri = resolver.insert(collection, values);
            if (uri == null) {
                return null;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                writer.write(out);
            }
            // The stream is already closed at this point, so the content is flushed before the Uri
            // is handed out.
            return uri;
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                // Removes the partly written row, so a failed write leaves no empty entry behind.
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }
}
