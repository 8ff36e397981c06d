/*
 * Exercises the fragment behind TextOnImageActivity through its private fields, read by
 * reflection, and through synthetic touch events sent to the preview and the sliders. The tests
 * check that the reference picks the font and the background, that the first render sizes the text
 * and stamps a watermark in the corner, and that the filter and blur sliders repaint the
 * background. They also check that drag, pinch and double tap move, resize or edit the text. The
 * time field gives each event a later timestamp, so gesture detectors see one ordered sequence.
 */
package app.textimage;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.*;
import java.lang.reflect.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import books.Reference;
import media.FontFace;
import model.Anchor;
import model.TextStyle;

@RunWith(RobolectricTestRunner.class)
public class TextRenderingTest {
    /**
     * Event time in milliseconds, raised by 60 before each event that touch sends, so the events
     * of one test are spaced 60 ms apart.
     */
    private long time;

    @Test
    public void referenceChoosesFontCollectionAndBackground() throws Exception {
        TextOnImageActivity activity = Screens.open();
        // assertSame requires the font provider to hand back the same FontFace instance for a
        // given name.
        assertSame(font(activity, "DejaVu Serif"), get(activity, "typeface"));
        assertEquals(9, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        assertEquals(2, ((RecyclerView.Adapter) get(activity, "fontListAdapter")).getItemCount());
        // The preview's corner pixel must equal the corner pixel of the style's background asset,
        // which shows that this asset was painted behind the text.
        Bitmap background = BitmapFactory.decodeStream(activity.getAssets().open(style(activity).getBackgroundPath()));
        assertEquals(background.getPixel(0, 0), Screens.preview(activity).getPixel(0, 0));
        assertEquals("John 3:16", activity.getAppDefinition().getReferenceTitle(new Reference("C01.JHN.3.16")));
        // An unknown collection prefix and a missing reference both fall back to DejaVu Sans with
        // no project; hasReference is still true for the unknown but non-null reference.
        for (String reference : new String[] {"X99.JHN.3.16", null}) {
            activity = Screens.open(reference, Screens.VERSE, "");
            assertSame(font(activity, "DejaVu Sans"), get(activity, "typeface"));
            assertNull(get(activity, "project"));
            assertEquals(reference != null, Screens.fragment(activity).hasReference());
        }
    }

    @Test
    public void firstRenderSizesTextAndPlacesWatermark() throws Exception {
        TextOnImageActivity activity = null;
        for (String text : new String[] {Screens.VERSE, (Screens.VERSE + " ").repeat(4)}) {
            activity = Screens.open("C01.JHN.3.16", text, "John 3:16");
            // min is the font size stored in the style after fitting, and base is the fragment's
            // baseTextSize.
            float min = style(activity).getFontSize(), base = (Float) get(activity, "baseTextSize");
            // shrunk from 8 in 0.5 steps to fit 80% of the height, grown in steps of 2 to 90%
            assertTrue(height(activity, text, min) <= 80 && (min == 8 || height(activity, text, min + .5f) > 80));
            // base must be the first size in its steps of 2 that reaches 90%, so a size 2 smaller
            // stays below 90%.
            assertTrue(height(activity, text, base) >= 90 && height(activity, text, base - 2) < 90);
        }
        // activity now holds the launch with the longer text from the last loop pass.
        Bitmap preview = Screens.preview(activity);
        int w = preview.getWidth(), h = preview.getHeight(), bg = preview.getPixel(0, 0);
        // Every pixel in the top band and the left band, each h/20 deep, must be background, which
        // is a margin the text never enters. i runs to w in both bands, so the preview must be at
        // least as tall as it is wide.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h / 20; j++) {
                assertEquals(bg, preview.getPixel(i, j));
                assertEquals(bg, preview.getPixel(j, i));
            }
        }
        // 20% wide (4:1 asset), 16 px from the corner
        int ww = w / 5, wh = ww / 4, x = w - ww - 16, y = h - wh - 16, mark = 0xFFFAC828;
        assertEquals(mark, preview.getPixel(x + 1, y + 1));
        assertEquals(mark, preview.getPixel(x + ww - 2, y + wh - 2));
        // A pixel two steps up and left of the box must not have the mark colour, which pins the
        // box's corner.
        assertNotEquals(mark, preview.getPixel(x - 2, y - 2));
    }

    @Test
    public void filterAndBlurChangeTheBackground() throws Exception {
        TextOnImageActivity activity = Screens.open();
        // Pixel (2,2) lies in the empty margin, so it shows only background.
        int before = Screens.preview(activity).getPixel(2, 2);
        // Pressing at the bar's right end moves it to its maximum, which sets brightness to 100.
        slide(activity, "brightnessSlider");
        assertEquals(100, style(activity).getBrightness());
        assertTrue(Color.red(Screens.preview(activity).getPixel(2, 2)) > Color.red(before));
        // A 600 x 600 picture, black on the left half and white on the right, is saved as a PNG in
        // the cache and passed to onTextSelected as the new background path.
        Bitmap halves = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(halves);
        canvas.drawColor(Color.BLACK);
        canvas.clipRect(300, 0, 600, 600);
        canvas.drawColor(Color.WHITE);
        String path = activity.getCacheDir() + "/halves.png";
        try (OutputStream out = new FileOutputStream(path)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.onTextSelected(path);
        Bitmap preview = Screens.preview(activity);
        // The test relies on the preview showing the picture at its own pixel scale: (296,4) sits
        // just left of the black-white edge, so blur should lighten it, while (4,4) is far from
        // the edge and must stay unchanged.
        int edge = preview.getPixel(296, 4);
        slide(activity, "blurSlider");
        // The blur finishes asynchronously, so this polls up to 200 times 50 ms with the looper
        // drained each round. preview is the bitmap object read earlier, so the new render must be
        // drawn into that same bitmap.
        for (int i = 0; i < 200 && preview.getPixel(296, 4) == edge; i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertTrue(Color.red(preview.getPixel(296, 4)) > Color.red(edge));
        assertEquals(edge, preview.getPixel(4, 4));
    }

    @Test
    public void dragPinchAndDoubleTapOnThePreview() throws Exception {
        TextOnImageActivity activity = Screens.open("X99.JHN.3.16", Screens.VERSE, "John 3:16");
        TextStyle style = style(activity);
        View view = activity.findViewById(R.id.image_view);
        Bitmap before = copy(activity);
        // Dragging 5000 px up and left clamps the box to a 3% margin on the left and top and
        // clears the anchor.
        drag(view, -5000);
        assertEquals(3f, style.getLeft(), 0.01f);
        assertEquals(3f, style.getTop(), 0.01f);
        assertEquals(Anchor.NONE, style.getAnchor());
        assertFalse(before.sameAs(Screens.preview(activity)));
        // Dragging far down and right clamps the right edge to 97% and keeps a 3% margin below the
        // rendered text height renderResult. For example, with h 600 and text 120, top is (600 -
        // 120 - 18) * 100 / 600 = 77.
        drag(view, 5000);
        int h = Screens.preview(activity).getHeight(), text = (Integer) get(activity, "renderResult");
        assertEquals(97 - style.getWidth(), style.getLeft(), 0.01f);
        assertEquals((h - text - h * 3 / 100) * 100f / h, style.getTop(), 0.01f);
        doubleTap(view);
        // ShadowDialog remembers the latest dialog, so null means none has been shown since the
        // launch.
        assertNull(ShadowDialog.getLatestDialog());
        style = style(activity = Screens.open());
        view = activity.findViewById(R.id.image_view);
        // centred box from left 10: capped at 100 - left, then at 97
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        // Each pass spreads two fingers from 20 px apart to 300 px apart, and left moves by half
        // the width gain to keep the box centred. For example, left 10 caps the first width at 90,
        // which moves left to 5; the next cap is then 95, and the last is held at 97.
        for (float width : new float[] {90, 95, 97}) {
            float left = style.getLeft() - (width - style.getWidth()) / 2;
            touch(view, ACTION_DOWN, 150, 90);
            touch(view, ACTION_POINTER_DOWN | second, 150, 90, 170, 90);
            touch(view, ACTION_MOVE, 60, 90, 260, 90);
            touch(view, ACTION_MOVE, 10, 90, 310, 90);
            touch(view, ACTION_POINTER_UP | second, 10, 90, 310, 90);
            touch(view, ACTION_UP, 10, 90);
            assertEquals(width, style.getWidth(), 0.01f);
            assertEquals(left, style.getLeft(), 0.01f);
        }
        before = copy(activity);
        doubleTap(view);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("In the beginning");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("In the beginning", get(activity, "text"));
        assertFalse(before.sameAs(Screens.preview(activity)));
    }

    private static Bitmap copy(TextOnImageActivity activity) {
        return Screens.preview(activity).copy(Bitmap.Config.ARGB_8888, false);
    }

    private static TextStyle style(TextOnImageActivity activity) throws Exception {
        return (TextStyle) get(activity, "textStyle");
    }

    /**
     * Measures a copy of the current style at the given size, leaving the live style untouched,
     * and returns the text height as a percentage of the image height.
     */
    private static float height(TextOnImageActivity activity, String text, float size) throws Exception {
        TextStyle copy = new TextStyle();
        copy.copyFrom(style(activity));
        copy.setFontSize(null, size);
        FontFace face = (FontFace) get(activity, "typeface");
        return Screens.fragment(activity).getTextRenderer().measureTextHeight(copy, face, text, "John 3:16") * 100f / copy.getImageHeight();
    }

    private static FontFace font(TextOnImageActivity activity, String name) {
        return Screens.fragment(activity).getFontProvider().loadFont(activity, activity.getAppDefinition(), name);
    }

    private static Object get(TextOnImageActivity activity, String name) throws Exception {
        // A renamed field in the fragment makes this throw NoSuchFieldException.
        Field field = TextOnImageFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Screens.fragment(activity));
    }

    private void slide(TextOnImageActivity activity, String name) throws Exception {
        // A press and release at the bar's full width drives the seek bar to its maximum.
        View bar = (View) get(activity, name);
        touch(bar, ACTION_DOWN, bar.getWidth(), 5);
        touch(bar, ACTION_UP, bar.getWidth(), 5);
    }

    private void drag(View view, int by) {
        touch(view, ACTION_DOWN, 160, 90);
        touch(view, ACTION_MOVE, 160 + by, 90 + by);
        touch(view, ACTION_UP, 160 + by, 90 + by);
    }

    private void doubleTap(View view) {
        for (int action : new int[] {ACTION_DOWN, ACTION_UP, ACTION_DOWN, ACTION_UP}) {
            touch(view, action, 160, 90);
        }
        Screens.idle();
    }

    private void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer, and pointer ids follow their order from 0. Each event
        // has downTime 0 and an event time 60 ms after the previous one in this test.
        int n = xy.length / 2;
        PointerProperties[] p = new PointerProperties[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new PointerProperties();
            p[i].id = i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(obtain(0, time += 60, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
