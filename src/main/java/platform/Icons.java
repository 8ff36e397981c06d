package platform;

import app.textimage.R;

public class Icons {
    public static final int ic_font = R.drawable.ic_font;
    public static final int ic_text_size = R.drawable.ic_text_size;
    public static final int ic_offset = R.drawable.ic_offset;
}
