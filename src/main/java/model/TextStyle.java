/*
 * Mutable settings for one text overlay on an image. They cover font and bold or italic for the
 * text and its reference, placement, colour, opacity, shadow or glow, a background with its
 * source, filter amounts, and the image size that turns percentages into pixels. copyFrom copies
 * every field, so one style can be saved into or restored from another in a single call. A new
 * field must be added there too, or copies silently keep their old value for it.
 */
package model;

import android.graphics.Color;

import utils.StringUtils;

/**
 * Positions and sizes are percentages of the image: left, top and width of its size, fontSize of
 * its width. lineSpacing (the extra space between lines) and referenceSize are in percent of the
 * text size.
 */
public class TextStyle {
    private String fontName;
    /**
     * Default 8 percent of the image width, which is 86.4 px on a 1080 px image.
     */
    private float fontSize = 8;
    private boolean bold;
    private boolean italic;
    private boolean referenceBold;
    private boolean referenceItalic;
    private Alignment alignment = Alignment.CENTER;
    /**
     * With the CENTER anchor, TextRenderer centres the block vertically and adds top on top of
     * that.
     */
    private Anchor anchor = Anchor.CENTER;
    /**
     * The defaults left 10 and width 80 leave a 10 percent margin on each side.
     */
    private float left = 10;
    private float top = 0;
    private float width = 80;
    private float lineSpacing = 0;
    /**
     * Kept as an ARGB int; getTextColor turns it into the string form that ImageUtils.parseColor
     * reads back.
     */
    private int textColor = Color.WHITE;
    /**
     * Percent of the text colour's alpha; 100 keeps it unchanged.
     */
    private int opacity = 100;
    /**
     * Percent of the text size used for the reference; 70 makes the reference 70 percent as large.
     */
    private int referenceSize = 70;
    private ShadowStyle effect = ShadowStyle.SHADOW;
    /**
     * A fraction of the text size, not a percentage: 0.05 gives a radius of 5 percent of the text
     * size.
     */
    private float shadowSize = 0.05f;
    /**
     * When drawn, 0..0.2 maps to alpha 0..255, so the default 0.1 gives alpha 127.
     */
    private float shadowOpacity = 0.1f;
    /**
     * With contrast, saturation and blur: 0 means unchanged, and hasFilters is true when any of
     * the four is non-zero. applyFilters takes contrast -80..80 and brightness and saturation
     * -100..100.
     */
    private int brightness;
    private int contrast;
    private int saturation;
    private int blur;
    private BackgroundSource backgroundSource = BackgroundSource.ASSETS;
    /**
     * Starts null and is set together with backgroundSource by setBackground.
     */
    private String backgroundPath;
    /**
     * Pixel size of the target image, 0 until set. Every percentage is multiplied by these, so at
     * 0 all sizes are 0 px and the box drops to its 1 px minimum.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Copies every field, including the image size, so both styles render alike on the same image.
     */
    public void copyFrom(TextStyle other) {
        fontName = other.fontName;
        fontSize = other.fontSize;
        bold = other.bold;
        italic = other.italic;
        referenceBold = other.referenceBold;
        referenceItalic = other.referenceItalic;
        alignment = other.alignment;
        anchor = other.anchor;
        left = other.left;
        top = other.top;
        width = other.width;
        lineSpacing = other.lineSpacing;
        textColor = other.textColor;
        opacity = other.opacity;
        referenceSize = other.referenceSize;
        effect = other.effect;
        shadowSize = other.shadowSize;
        shadowOpacity = other.shadowOpacity;
        brightness = other.brightness;
        contrast = other.contrast;
        saturation = other.saturation;
        blur = other.blur;
        backgroundSource = other.backgroundSource;
        backgroundPath = other.backgroundPath;
        imageWidth = other.imageWidth;
        imageHeight = other.imageHeight;
    }

    public boolean hasFilters() {
        return blur != 0 || brightness != 0 || contrast != 0 || saturation != 0;
    }

    public boolean hasBackground() {
        return StringUtils.isNotEmpty(backgroundPath);
    }

    public BackgroundSource getBackgroundSource() {
        return backgroundSource;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackground(BackgroundSource source, String path) {
        backgroundSource = source;
        backgroundPath = path;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(Unit unit, float fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isReferenceBold() {
        return referenceBold;
    }

    public void setReferenceBold(boolean referenceBold) {
        this.referenceBold = referenceBold;
    }

    public boolean isReferenceItalic() {
        return referenceItalic;
    }

    public void setReferenceItalic(boolean referenceItalic) {
        this.referenceItalic = referenceItalic;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(Unit unit, float top) {
        this.top = top;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public void setLineSpacing(Unit unit, float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public String getTextColor() {
        // %08X prints all eight hex digits, so alpha is kept; opaque white gives #FFFFFFFF.
        return String.format("#%08X", textColor);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getReferenceSize() {
        return referenceSize;
    }

    public void setReferenceSize(int referenceSize) {
        this.referenceSize = referenceSize;
    }

    public ShadowStyle getEffect() {
        return effect;
    }

    public void setEffect(ShadowStyle effect) {
        this.effect = effect;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(float shadowSize) {
        this.shadowSize = shadowSize;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    public void setShadowOpacity(float shadowOpacity) {
        this.shadowOpacity = shadowOpacity;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getBlur() {
        return blur;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
