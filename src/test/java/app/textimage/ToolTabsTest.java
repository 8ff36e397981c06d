/*
 * Checks the tool pager under the TabLayout: which tabs appear, that a horizontal swipe leaves the
 * page unchanged, and that background thumbnails, font entries and sliders update the preview and
 * the TextStyle. Lists are found by walking the pager's view tree for a RecyclerView with a given
 * adapter type. Private fragment fields are read by reflection, and touches are single-pointer
 * events timed from the current uptime.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import media.ImageUtils;
import model.TextStyle;
import tabs.BackgroundImageAdapter;
import widgets.ColorSeekBar;
import widgets.FontListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolTabsTest {
    @Test
    public void referenceTabOnlyWithReferenceTextAndSwipesDoNotTurnPages() {
        // Without ref-text the reference tab is dropped, which leaves eight tabs.
        TabLayout tabs = Screens.open("C01.JHN.3.16", Screens.VERSE, null).findViewById(R.id.tabs);
        assertEquals(8, tabs.getTabCount());
        TextOnImageActivity activity = Screens.open();
        assertEquals(9, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        int w = pager.getWidth(), y = pager.getHeight() / 2;
        assertTrue(w > 0);
        // Drags from 90% to 10% of the pager width in eight 10 ms steps, a fast left swipe that a
        // ViewPager would normally turn into a page change; page 0 must remain.
        touch(pager, MotionEvent.ACTION_DOWN, w * 9 / 10, y, 0);
        for (int i = 1; i <= 8; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, w * (9 - i) / 10, y, i * 10);
        }
        touch(pager, MotionEvent.ACTION_UP, w / 10, y, 100);
        Screens.idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void backgroundThumbnailsShowTheirImageAndItemZeroOpensThePicker() {
        TextOnImageActivity activity = Screens.open();
        RecyclerView list = find(activity.findViewById(R.id.view_pager), BackgroundImageAdapter.class);
        // Positions 1 to 3 are the bundled bg1 to bg3 images, and each click must repaint the
        // preview corner from its asset.
        for (int i = 1; i <= 3; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Screens.idle();
            Bitmap bg = ImageUtils.loadAssetBitmap(activity.getAssets(), "backgrounds/bg" + i + ".png");
            assertEquals(bg.getPixel(0, 0), Screens.preview(activity).getPixel(0, 0));
        }
        // Position 0 starts the system image picker instead of choosing a bundled picture.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("android.provider.action.PICK_IMAGES", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void choosingAFontRedrawsInIt() {
        TextOnImageActivity activity = Screens.open();
        Bitmap serif = Screens.preview(activity).copy(Bitmap.Config.ARGB_8888, false);
        RecyclerView list = find(activity.findViewById(R.id.view_pager), FontListAdapter.class);
        // Item 0 must change the rendering, and item 1 must restore the starting bitmap exactly,
        // so item 1 is the launch's font and rendering is repeatable.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idle();
        assertFalse(serif.sameAs(Screens.preview(activity)));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Screens.idle();
        assertTrue(serif.sameAs(Screens.preview(activity)));
    }

    @Test
    public void slidersChangeTheStyleOnlyWhenTheUserMovesThem() throws Exception {
        TextOnImageActivity activity = Screens.open();
        TextOnImageFragment fragment = Screens.fragment(activity);
        TextStyle style = (TextStyle) get(fragment, "textStyle");
        ColorSeekBar opacity = (ColorSeekBar) get(fragment, "opacitySlider");
        ColorSeekBar blur = (ColorSeekBar) get(fragment, "blurSlider");
        assertEquals(100, opacity.getProgress());
        Bitmap before = Screens.preview(activity).copy(Bitmap.Config.ARGB_8888, false);
        // Progress set from code is not a user change, so the style and the preview must stay as
        // they were.
        opacity.setProgress(0);
        blur.setProgress(100);
        Screens.idle();
        assertEquals(100, style.getOpacity());
        assertEquals(0, style.getBlur());
        assertTrue(before.sameAs(Screens.preview(activity)));
        // A tap at the middle of the track gives opacity 75 and blur 5, so each slider maps its
        // midpoint to those style values.
        touch(opacity, MotionEvent.ACTION_DOWN, middle(opacity), 10, 0);
        touch(opacity, MotionEvent.ACTION_UP, middle(opacity), 10, 10);
        Screens.idle();
        assertEquals(75, style.getOpacity());
        assertFalse(before.sameAs(Screens.preview(activity)));
        touch(blur, MotionEvent.ACTION_DOWN, middle(blur), 10, 0);
        touch(blur, MotionEvent.ACTION_UP, middle(blur), 10, 10);
        assertEquals(5, style.getBlur());
        // Polls up to 200 times 50 ms, draining the looper each time, until the fragment's dirty
        // flag clears.
        for (int i = 0; i < 200 && (boolean) get(fragment, "dirty"); i++) {
            Thread.sleep(50);
            Screens.idle();
        }
        assertFalse((boolean) get(fragment, "dirty"));
    }

    private static void touch(View view, int action, float x, float y, long t) {
        // downTime is the current uptime, and t is added to it as the event time.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + t, action, x, y, 0));
    }

    private static float middle(View bar) {
        // The x that lies midway between the left and right padding, the centre of the track.
        return (bar.getPaddingLeft() + bar.getWidth() - bar.getPaddingRight()) / 2f;
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = TextOnImageFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Depth-first search that returns the first RecyclerView whose adapter is an instance of the
     * given class, or null if none exists under view.
     */
    private static RecyclerView find(View view, Class<?> adapter) {
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
