package res;

import app.textimage.R;

public class Layouts {
    public static final int fragment_text_on_image = R.layout.fragment_text_on_image;
}
