/*
 * Checks a default launch: enough sampled middle pixels differ from the top-left background colour
 * to show that text was drawn, and the tool bar has nine tabs.
 */
package app.textimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextOnImageActivityTest {
    @Test
    public void startShowsTheVerseOnTheBackgroundWithOneTabPerPage() {
        TextOnImageActivity activity = Screens.open();
        Bitmap preview = Screens.preview(activity);
        int background = preview.getPixel(0, 0);
        int changed = 0;
        // Every fourth pixel is sampled across the middle half of the height and the middle 80% of
        // the width, and pixel (0,0) counts as plain background.
        for (int y = preview.getHeight() / 4; y < preview.getHeight() * 3 / 4; y += 4) {
            for (int x = preview.getWidth() / 10; x < preview.getWidth() * 9 / 10; x += 4) {
                changed += preview.getPixel(x, y) != background ? 1 : 0;
            }
        }
        assertTrue("text drawn in the middle: " + changed, changed > 500);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // background, font, size, layout, colour, effects, filter, blur, reference
        assertEquals(9, tabs.getTabCount());
    }
}
