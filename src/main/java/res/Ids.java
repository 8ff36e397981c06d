package res;

import app.textimage.R;

public class Ids {
    public static final int image_view = R.id.image_view;
    public static final int tabs = R.id.tabs;
    public static final int view_pager = R.id.view_pager;
}
