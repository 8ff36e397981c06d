package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import media.ImageUtils;

public class ColorSeekBar extends View {
    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float barHeight;
    private final float thumbRadius;
    private final int minHeight;
    private int progress;
    private int barColor = Color.LTGRAY;
    private int progressColor = Color.GRAY;
    private OnChangeListener listener;

    public ColorSeekBar(Context context) {
        super(context);
        barHeight = ImageUtils.dpToPixels(context, 4);
        thumbRadius = ImageUtils.dpToPixels(context, 8);
        minHeight = (int) ImageUtils.dpToPixels(context, 32);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setBarColor(int color) {
        barColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.max(minHeight, getPaddingTop() + getPaddingBottom() + (int) (2 * thumbRadius));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getTrackLeft();
        float right = getTrackRight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = barHeight / 2;
        float x = left + (right - left) * progress / MAX;
        paint.setColor(barColor);
        rect.set(left, centerY - radius, right, centerY + radius);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(progressColor);
        rect.set(left, centerY - radius, x, centerY + radius);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.drawCircle(x, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(float x) {
        float width = getTrackRight() - getTrackLeft();
        if (width <= 0) {
            return;
        }
        int value = Math.round((x - getTrackLeft()) * MAX / width);
        value = Math.max(0, Math.min(MAX, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
    }

    private float getTrackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float getTrackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    public interface OnChangeListener {
        void onProgressChanged(ColorSeekBar bar, int progress);
    }
}
