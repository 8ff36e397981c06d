/*
 * A grid of square thumbnails for choosing a background. Adapter position 0 is a fixed icon cell,
 * and positions 1 and up show the image at index position - 1, so every step from position to
 * image goes through getImage. A click marks the cell as selected, repaints the old and new cells
 * with the highlight colour, and then passes the raw adapter position to the listener. Thumbnails
 * are decoded from assets on first bind and kept by position.
 */
package tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.textimage.R;
import books.AppDefinition;
import media.ImageUtils;
import model.ImageFile;
import model.ImageFileList;

public class BackgroundImageAdapter extends RecyclerView.Adapter<BackgroundImageAdapter.ViewHolder> {
    private static final int THUMBNAIL_SIZE = 160;

    private final Context context;
    private final ImageFileList images;
    /**
     * Keyed by adapter position and never cleared. A failed load stores nothing, so the load is
     * retried on the next bind.
     */
    private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
    private int highlightColor = Color.GRAY;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnItemClickListener listener;

    public BackgroundImageAdapter(Context context, AppDefinition appDefinition, ImageFileList images) {
        this.context = context;
        this.images = images;
    }

    /**
     * Valid only for positions 1 and up; position 0 would ask the list for index -1.
     */
    public ImageFile getImage(int position) {
        return images.get(position - 1);
    }

    public void setHighlightColor(int color) {
        // Takes effect only as cells are next bound; cells already shown keep their old
        // background.
        highlightColor = color;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra cell for the icon, so the icon still shows when the list is absent.
        return images != null ? images.size() + 1 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new SquareImageView(context);
        int margin = dpToPx(1);
        int padding = dpToPx(3);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        // The padding leaves a frame of background colour around the image, which is how the
        // highlight shows.
        view.setPadding(padding, padding, padding, padding);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on a holder that has no current adapter position are ignored.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    select(position);
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position == 0) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.image.setImageResource(R.drawable.ic_background);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setImageBitmap(getThumbnail(position));
        }
        holder.image.setBackgroundColor(position == selectedPosition ? highlightColor : Color.TRANSPARENT);
    }

    private void select(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous != RecyclerView.NO_POSITION) {
            // Both cells are rebound, so the old one loses the highlight and the new one gains it.
            // Clicking the same cell twice just rebinds it.
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
    }

    private Bitmap getThumbnail(int position) {
        Bitmap thumbnail = thumbnails.get(position);
        if (thumbnail == null) {
            Bitmap bitmap = ImageUtils.loadAssetBitmap(context.getAssets(), getImage(position).getFilename());
            if (bitmap != null) {
                // Keeps the aspect ratio: the shorter side becomes THUMBNAIL_SIZE, the view crops
                float scale = (float) THUMBNAIL_SIZE / Math.min(bitmap.getWidth(), bitmap.getHeight());
                // Example: a 640x480 asset gives a scale of 160/480, so the thumbnail is 213x160.
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
                // createScaledBitmap can return the source itself when the size is unchanged, and
                // recycling it then would destroy the cached thumbnail.
                if (thumbnail != bitmap) {
                    bitmap.recycle();
                }
                thumbnails.put(position, thumbnail);
            }
        }
        return thumbnail;
    }

    private int dpToPx(float dp) {
        return (int) ImageUtils.dpToPixels(context, dp);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    private static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures with the width spec for both dimensions, so each cell is as tall as it is
            // wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
