/*
 * A seek bar fixed to the range 0 to 100. Its track, progress and thumb colours can be set, and
 * its listener hears only the changes a user makes.
 */
package widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

public class ColorSeekBar extends SeekBar {
    public ColorSeekBar(Context context) {
        super(context);
        setMax(100);
    }

    public void setBarColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setProgressColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
        // The thumb takes the progress colour, so the two always match.
        setThumbTintList(ColorStateList.valueOf(color));
    }

    /**
     * Reports only the user's changes, not those made by setProgress.
     */
    public void setOnSeekBarChangeListener(OnChangeListener listener) {
        // Replaces any listener set before. The given listener is captured and must not be null,
        // or the first change by the user throws.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onProgressChanged(ColorSeekBar.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public interface OnChangeListener {
        void onProgressChanged(ColorSeekBar bar, int progress);
    }
}
