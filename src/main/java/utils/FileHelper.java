/*
 * Small static file helpers. createFolder succeeds when the folder already exists or when mkdirs
 * builds it along with its parents. copy streams the data in 8 KB chunks until the end of the
 * input and leaves both streams open for the caller to close.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {
    public static boolean createFolder(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    public static String getParentFolder(String path) {
        return new File(path).getParent();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
