/*
 * Pairs a prebuilt page view with an icon resource id; the id stays 0 until setIcon is called.
 */
package tabs;

import android.view.View;

public class TabPage {
    private final View view;
    private int icon;

    public TabPage(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
