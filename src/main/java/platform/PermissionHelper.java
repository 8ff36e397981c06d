package platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each check is true when the permission is held or not needed on this Android version; otherwise
 * it asks for it with the given request code and is false.
 */
public class PermissionHelper {
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks only below Android 10. From Android 10 on it is always true.
     */
    public boolean hasStoragePermission(int requestCode) {
        return DeviceUtils.isScopedStorage() || check(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    public boolean hasMediaPermission(int requestCode) {
        return DeviceUtils.isScopedStorage() || check(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
    }

    /**
     * Android 13 (API 33) reads images through READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
     * So unlike the storage checks, this one asks even with scoped storage.
     */
    public boolean hasImagePermission(int requestCode) {
        return check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
    }

    /**
     * The request is asynchronous. The answer reaches the activity later under requestCode, so
     * false means "asked, try again after the result".
     */
    private boolean check(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
