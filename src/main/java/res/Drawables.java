package res;

import app.textimage.R;

public class Drawables {
    public static final int ic_background = R.drawable.ic_background;
    public static final int ic_shadow_size = R.drawable.ic_shadow_size;
    public static final int ic_align_left = R.drawable.ic_align_left;
    public static final int ic_align_center = R.drawable.ic_align_center;
    public static final int ic_align_right = R.drawable.ic_align_right;
    public static final int ic_text_width = R.drawable.ic_text_width;
    public static final int ic_color = R.drawable.ic_color;
    public static final int ic_opacity = R.drawable.ic_opacity;
    public static final int ic_effect_none = R.drawable.ic_effect_none;
    public static final int ic_effect_shadow = R.drawable.ic_effect_shadow;
    public static final int ic_effect_glow = R.drawable.ic_effect_glow;
    public static final int ic_shadow_opacity = R.drawable.ic_shadow_opacity;
    public static final int ic_brightness = R.drawable.ic_brightness;
    public static final int ic_contrast = R.drawable.ic_contrast;
    public static final int ic_saturation = R.drawable.ic_saturation;
    public static final int ic_blur = R.drawable.ic_blur;
    public static final int ic_reference = R.drawable.ic_reference;
    public static final int ic_bold = R.drawable.ic_bold;
    public static final int ic_italic = R.drawable.ic_italic;
}
