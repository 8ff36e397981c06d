/*
 * A list of font names, each drawn in its own typeface, with one font highlighted as selected. The
 * selection is held by name rather than by position, so rows are compared by name on every bind,
 * and a duplicated name would highlight each of its rows. Both setSelectedFont and a click rebind
 * every row, but only a click calls the listener.
 */
package widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import books.AppDefinition;
import media.FontProvider;
import media.ImageUtils;
import styles.Font;

public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
    private final RecyclerView recyclerView;
    private final Context context;
    private final AppDefinition appDefinition;
    private final List<Font> fonts;
    private final FontProvider fontProvider = new FontProvider();
    private int textColor = Color.BLACK;
    private int highlightColor = Color.LTGRAY;
    private String selectedFont;
    private OnFontSelectedListener listener;

    public FontListAdapter(RecyclerView recyclerView, Context context, AppDefinition appDefinition, List<Font> fonts) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.appDefinition = appDefinition;
        // A null list becomes an empty one, so size and get never meet null.
        this.fonts = fonts != null ? fonts : new ArrayList<Font>();
    }

    public void setTextColor(int color) {
        // Neither colour setter rebinds; rows pick up the new colour when they are next bound.
        textColor = color;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setSelectedFont(String name) {
        selectedFont = name;
        // Every row rebinds so the old highlight clears. An unknown name leaves no row highlighted
        // and causes no scroll.
        notifyDataSetChanged();
        int position = indexOf(name);
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Uses 12 dp padding and 20 sp text; the dp value is converted to whole pixels by
        // truncation.
        int padding = (int) ImageUtils.dpToPixels(context, 12);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on a holder that has no current adapter position are ignored.
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    String name = fonts.get(position).getName();
                    selectedFont = name;
                    notifyDataSetChanged();
                    // The listener is optional; the selection changes even when none is set.
                    if (listener != null) {
                        listener.onFontSelected(v, name);
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String name = fonts.get(position).getName();
        holder.text.setText(name);
        // The typeface is loaded through FontProvider on every bind, using the font's name.
        holder.text.setTypeface(fontProvider.loadFont(context, appDefinition, name).getTypeface());
        holder.text.setTextColor(textColor);
        // A null selection never matches, so no row is highlighted.
        holder.text.setBackgroundColor(name.equals(selectedFont) ? highlightColor : Color.TRANSPARENT);
    }

    /**
     * The first match wins. The method returns -1 when the name is absent, which setSelectedFont
     * treats as no scroll.
     */
    private int indexOf(String name) {
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public interface OnFontSelectedListener {
        void onFontSelected(View view, String fontName);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
