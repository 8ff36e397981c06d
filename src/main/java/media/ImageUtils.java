/*
 * Static bitmap and colour helpers: parsing colour strings, loading asset images, writing JPEGs to
 * a file or through Storage to the media store, colour-filtering a bitmap, tinting drawables and
 * converting dp to pixels. loadAssetBitmap and saveBitmap report failure as null or false rather
 * than throwing. Callers such as TextRenderer rely on parseColor's fallback so that a bad colour
 * string still draws.
 */
package media;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import platform.Storage;
import utils.StringUtils;

public class ImageUtils {
    /**
     * Reads #RGB, #RRGGBB, #AARRGGBB (and Android's colour names). Empty or bad values give def.
     */
    public static int parseColor(String s, int def) {
        if (StringUtils.isEmpty(s)) {
            return def;
        }
        try {
            return Color.parseColor(s.trim());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public static Bitmap loadAssetBitmap(AssetManager assets, String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // try-with-resources closes the asset stream. decodeStream itself returns null for data it
        // cannot decode, so a null result covers a missing file as well as bad data.
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // quality is the JPEG quality 0..100. The file is created or overwritten, and false
            // also comes back when compress fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static Uri saveToMediaStore(Context context, Bitmap bitmap, String fileName, int quality, String relativeFolder) {
        return Storage.writeToMediaStore(context, fileName, "image/jpeg", relativeFolder, out -> {
            // compress signals failure only by returning false; the IOException turns that into an
            // error the writer callback can pass on.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("Cannot write " + fileName);
            }
        });
    }

    /**
     * Contrast -80..80 scales around mid-grey, brightness -100..100 shifts by up to half the range
     * and saturation -100..100 goes from grey to double, all in one colour matrix.
     */
    public static Bitmap applyFilters(Bitmap bitmap, int contrast, int brightness, int saturation) {
        float scale = 1 + contrast / 100f;
        // With contrast 20, scale is 1.2 and the contrast part of shift is 128 * -0.2 = -25.6, so
        // mid-grey 128 stays 128. Brightness 50 then adds 64 more.
        float shift = 128 * (1 - scale) + 128 * brightness / 100f;
        ColorMatrix matrix = new ColorMatrix(new float[] {
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0});
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(1 + saturation / 100f);
        // preConcat makes the result matrix times saturationMatrix, so saturation is applied to
        // each pixel first, then contrast and brightness.
        matrix.preConcat(saturationMatrix);
        // Drawing into a new ARGB_8888 bitmap of the same size leaves the input bitmap unchanged.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable tinted = drawable.mutate();
        tinted.setTint(color);
        return tinted;
    }

    public static float dpToPixels(Context context, float dp) {
        // Scales by the display density; 10 dp is 30 px at density 3.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
