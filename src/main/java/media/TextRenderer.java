/*
 * Measuring and drawing share one pass, in which a null canvas means measure only, so the reported
 * height always matches what is drawn. Sizes come from the style as percentages of the image, and
 * StaticLayout wraps the text into the box. The text and the reference each get their own paint,
 * with typeface, colour, opacity and shadow or glow. The style's image width and height must be
 * set before either call, since every pixel value is derived from them.
 */
package media;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import model.Anchor;
import model.ShadowStyle;
import model.TextStyle;
import utils.StringUtils;

/**
 * Draws the text word-wrapped into the style's box, with the reference below it in its own size.
 * Both return the height of the whole block in pixels.
 */
public class TextRenderer {
    public int drawText(Canvas canvas, TextStyle style, FontFace face, String text, String referenceText) {
        return render(canvas, style, face, text, referenceText);
    }

    public int measureTextHeight(TextStyle style, FontFace face, String text, String referenceText) {
        return render(null, style, face, text, referenceText);
    }

    private int render(Canvas canvas, TextStyle style, FontFace face, String text, String referenceText) {
        float imageWidth = style.getImageWidth();
        float textSize = style.getFontSize() * imageWidth / 100;
        // An image 1080 px wide with fontSize 8 and width 80 gives an 86.4 px text size and an 864
        // px box. The 1 px minimum keeps the width passed to StaticLayout positive even when the
        // image size is 0.
        int boxWidth = Math.max(1, (int) (style.getWidth() * imageWidth / 100));
        TextPaint paint = createPaint(style, face, textSize, style.isBold(), style.isItalic());
        // Null text is laid out as an empty string.
        StaticLayout textLayout = createLayout(text != null ? text : "", paint, boxWidth, style, textSize);
        int height = textLayout.getHeight();
        StaticLayout referenceLayout = null;
        int gap = 0;
        if (StringUtils.isNotEmpty(referenceText)) {
            // With referenceSize 70 on 86.4 px text, the reference is 60.48 px, and the gap above
            // it is half that, truncated to 30 px.
            float referenceSize = textSize * style.getReferenceSize() / 100;
            TextPaint referencePaint = createPaint(style, face, referenceSize, style.isReferenceBold(), style.isReferenceItalic());
            referenceLayout = createLayout(referenceText, referencePaint, boxWidth, style, referenceSize);
            gap = (int) (referenceSize / 2);
            height += gap + referenceLayout.getHeight();
        }
        if (canvas != null) {
            // top is a percent of the image height. CENTER also shifts the block down by half the
            // leftover height, so with top 0 the block is centred vertically.
            float top = style.getTop() * style.getImageHeight() / 100;
            if (style.getAnchor() == Anchor.CENTER) {
                top += (style.getImageHeight() - height) / 2f;
            }
            // save and restore keep these translations from affecting later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(style.getLeft() * imageWidth / 100, top);
            textLayout.draw(canvas);
            if (referenceLayout != null) {
                // This translate adds to the first one, so the reference starts under the text
                // plus the gap.
                canvas.translate(0, textLayout.getHeight() + gap);
                referenceLayout.draw(canvas);
            }
            canvas.restore();
        }
        return height;
    }

    private StaticLayout createLayout(String text, TextPaint paint, int width, TextStyle style, float textSize) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(getLayoutAlignment(style))
                .setLineSpacing(style.getLineSpacing() * textSize / 100, 1f)
                .setIncludePad(false)
                .build();
    }

    private Layout.Alignment getLayoutAlignment(TextStyle style) {
        // ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction, so for right-to-left
        // text LEFT and RIGHT land on the opposite sides. Any other alignment centres.
        switch (style.getAlignment()) {
            case LEFT:
                return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            default:
                return Layout.Alignment.ALIGN_CENTER;
        }
    }

    /**
     * The shadow or glow radius is shadowSize times the text size, and shadowOpacity 0..0.2 gives
     * its alpha 0..255. A glow is a halo without offset, white around dark text, black otherwise.
     */
    private TextPaint createPaint(TextStyle style, FontFace face, float textSize, boolean bold, boolean italic) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = face != null ? face.getTypeface() : Typeface.DEFAULT;
        // With both flags set, BOLD | ITALIC gives BOLD_ITALIC.
        int typefaceStyle = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(typeface, typefaceStyle));
        paint.setTextSize(textSize);
        // Falls back to white only when the colour string is empty or cannot be parsed.
        int color = ImageUtils.parseColor(style.getTextColor(), Color.WHITE);
        paint.setColor(color);
        // Opacity 0..100 scales the colour's own alpha; alpha 255 at opacity 50 gives 127.
        paint.setAlpha(Color.alpha(color) * style.getOpacity() / 100);
        // shadowOpacity 0.1 gives 0.1 * 5 * 255 = 127.5, cast to 127; values above 0.2 are capped
        // at 255.
        int alpha = (int) Math.min(255, style.getShadowOpacity() * 5 * 255);
        // At least 1 px. shadowSize 0.05 on 86.4 px text gives 4.32 px, which a shadow also uses
        // as its x and y offset.
        float radius = Math.max(1f, style.getShadowSize() * textSize);
        if (style.getEffect() == ShadowStyle.SHADOW) {
            paint.setShadowLayer(radius, radius, radius, Color.argb(alpha, 0, 0, 0));
        } else if (style.getEffect() == ShadowStyle.GLOW) {
            int glow = Color.luminance(color) < 0.5f ? 255 : 0;
            paint.setShadowLayer(radius, 0, 0, Color.argb(alpha, glow, glow, glow));
        }
        return paint;
    }
}
