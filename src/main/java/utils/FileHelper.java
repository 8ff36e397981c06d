package utils;

import java.io.File;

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
}
