/*
 * Builds an editor that draws a passage of text over a background image and lets the user restyle
 * it, then save or share the result as a JPEG or as an MP4 with the chapter's audio. All controls
 * edit one shared TextStyle, and each change calls refreshPreview. refreshPreview loads the
 * background and applies blur, then renderPreview applies filters, draws the watermark and text
 * into renderedBitmap, and posts it to previewImage. The dirty flag and the lastStyle snapshot
 * keep renders from overlapping and limit bitmap rebuilding to what changed. Video export goes
 * from permission checks through audio preparation, an optional download and audio conversion, to
 * the video maker.
 */
package app.textimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import jp.wasabeef.glide.transformations.BlurTransformation;

import audio.AudioDownloadManager;
import audio.AudioRequest;
import books.AudioFile;
import books.AudioSource;
import books.Book;
import books.BookCollection;
import books.Reference;
import dialogs.Dialog;
import dialogs.DialogListener;
import dialogs.DialogSettings;
import dialogs.DownloadTasks;
import downloads.MediaDownload;
import host.ExportListener;
import media.FileUtils;
import media.FontFace;
import media.ImageUtils;
import media.VideoMaker;
import model.Alignment;
import model.Anchor;
import model.AudioInfo;
import model.BackgroundSource;
import model.DialogAction;
import model.FeatureSettings;
import model.FileType;
import model.ImageFile;
import model.ImageFileList;
import model.ProgressMode;
import model.ShadowStyle;
import model.TextStyle;
import model.Unit;

import org.sil.app.android.common.components.CustomViewPager;

import platform.DeviceUtils;
import platform.PermissionHelper;
import requests.AudioDownloadRequest;
import styles.FontSet;
import styles.ImagePosition;
import tabs.BackgroundImageAdapter;
import tabs.TabPage;
import tabs.TabPagerAdapter;
import utils.Coordinates;
import utils.DownloadItem;
import utils.FileHelper;
import utils.StringUtils;
import widgets.AudioListener;
import widgets.ColorSeekBar;
import widgets.CompletionListener;
import widgets.FontListAdapter;
import widgets.ShareHelper;

/**
 * Fragment holding the text-on-image editor; fields are declared at the end of the class, and
 * every control reads and writes the single TextStyle returned by getStyleState.
 */
public class TextOnImageFragment extends BaseFragment {
    /**
     * Kept so setupTabs can find the tab bar and pager inside the inflated layout after
     * onCreateView has stored it.
     */
    private View rootView;
    /**
     * Set only when the system photo picker is available; pickImage checks the same condition
     * before launching it, so the field is never used while null.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    /**
     * Shows renderedBitmap; its on-screen width is also the divisor that converts drag distances
     * into bitmap pixels.
     */
    private ImageView previewImage;

    /**
     * Packs the text, the reference text and the reference string into the arguments bundle; the
     * reference entry is left out when reference is null, which is what hasReference later tests.
     */
    public static TextOnImageFragment newInstance(Reference reference, String text, String referenceText) {
        TextOnImageFragment fragment = new TextOnImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT_PARAM, text);
        args.putString(ARG_REF_TEXT_PARAM, referenceText);
        if (reference != null) {
            args.putString(ARG_REFERENCE_PARAM, reference.asString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires the host activity to implement OnTextSelectedListener, because picked images and
     * edit requests are reported only through that listener; a host that does not implement it
     * fails here with a ClassCastException rather than later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                textSelectionListener = (OnTextSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Order matters: arguments are read first so project and selectedEntry exist for loadFontName,
     * loadStyleFromPrefs creates the TextStyle that loadFontName then writes to, and the tabs are
     * built before refreshAll pushes style values into their controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_on_image, container, false);
        rootView=view;
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString(ARG_TEXT_PARAM);
            referenceText = args.getString(ARG_REF_TEXT_PARAM);
            String referenceString = args.getString(ARG_REFERENCE_PARAM);
            // The reference string from the arguments decides which collection and book supply the
            // font and the chapter audio used later for video export.
            reference = new Reference(referenceString);
            project = getAppDefinition().getBookCollection(reference.getCollectionId());
            if (project != null) {
                selectedEntry = project.getBook(reference.getBookId());
            }
        }
        // Each view creation starts from a fresh TextStyle, and lastStyle is cleared so the first
        // render treats every filter as changed.
        loadStyleFromPrefs();
        lastStyle = null;
        loadFontName();
        // The photo picker launcher is registered during view creation, while the fragment is not
        // yet started, as the Activity Result API requires.
        registerPhotoPicker();

        setupFragment();

        previewImage = view.findViewById(R.id.image_view);
        previewImage.setAdjustViewBounds(true);
        // Every touch goes to both detectors, and returning true keeps the move events coming so
        // drags and pinches are seen; the detectors are assigned just below, before any touch can
        // arrive.
        previewImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });
        gestureDetector = new GestureDetectorCompat(previewImage.getContext(), new ImageGestureListener());
        scaleDetector = new ScaleGestureDetector(previewImage.getContext(), new ImageScaleListener());

        // needsRedraw makes the first renderPreview fit the font size to the image and set the
        // size slider's range.
        setupTabs();
        refreshAll();
        needsRedraw = true;
        updatePreviewLayout();
        refreshPreview();

        return view;
    }
    /**
     * When the picker is not available, no launcher is registered and pickImage falls back to the
     * legacy content chooser.
     */
    private void registerPhotoPicker() {
        // Registers a photo picker activity launcher in single-select mode.
        if (isPhotoPickerAvailable()) {
             photoPickerLauncher =
                     registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> onPhotoPicked(uri));
        }
    }
    private boolean isPhotoPickerAvailable() {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getContext());
    }
    /**
     * Subtracts the toolbar, the tab bar and 220 dp for the controls from the screen height. For
     * example, a 1080 by 2000 screen with two 150 px bars and 220 dp equal to 660 px leaves 1040;
     * that is less than the width, so the preview is fixed at 1040 px high. When the space is at
     * least the width, the view wraps its content and setAdjustViewBounds sizes it.
     */
    private void updatePreviewLayout() {
        // Limit the preview height to the space left below the bars and tabs
        int width = getScreenWidth();
        int available = getScreenHeight() - getHostActivity().getToolbarHeight() - getHostActivity().getTabBarHeight() - dpToPx(220);
        int height = available >= width ? ViewGroup.LayoutParams.WRAP_CONTENT : available;
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        previewImage.setLayoutParams(layout);
    }
    /**
     * Uses the font that the collection gives for the selected book, if any, and otherwise the
     * app's default font, then reloads the typeface so the one used for drawing matches the name
     * on the style.
     */
    private void loadFontName() {
        String fontName = null;
        if (selectedEntry != null && project != null) {
            fontName = project.getFontName(selectedEntry);
        }
        if (StringUtils.isEmpty(fontName)) {
            fontName = getAppDefinition().getConfig().getFontSettings().getDefaultFont().getName();
        }
        TextStyle style = getStyleState();
        style.setFontName(fontName);
        reloadTypeface();
    }
    /**
     * The FontFace loaded here is the one passed to every measure and draw call, so it must be
     * reloaded whenever the style's font name changes.
     */
    private void reloadTypeface() {
        String fontName = getStyleState().getFontName();
        typeface = getFontProvider().loadFont(getContext(), getAppDefinition(), fontName);
    }
    /**
     * Replaces textStyle with a new instance seeded from the "ui.text-on-image" style properties.
     * Bold and italic are set only for the exact values "bold" and "italic". A color is parsed
     * only when present, with -1 as the parse fallback.
     */
    private void loadStyleFromPrefs() {
        textStyle = new TextStyle();
        String weight = getConfig().getStyleProperty("ui.text-on-image", "font-weight");
        if (StringUtils.isNotEmpty(weight) && weight.equals("bold")) {
            textStyle.setBold(true);
        }
        String style = getConfig().getStyleProperty("ui.text-on-image", "font-style");
        if (StringUtils.isNotEmpty(style) && style.equals("italic")) {
            textStyle.setItalic(true);
        }
        String color = getConfig().getColorProperty("ui.text-on-image", "color");
        if (StringUtils.isNotEmpty(color)) {
            int c = ImageUtils.parseColor(color, -1);
            textStyle.setTextColor(c);
        }
    }

    /**
     * Turns one-finger drags into moves of the text box and double taps into an edit request.
     * onDown returns true so the detector goes on to report scrolls and taps.
     */
    private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags are ignored during a pinch so a two-finger gesture does not also move the box,
            // and before the first render, when there is no bitmap to measure against.
            if (!scaling && renderedBitmap != null) {
                TextStyle style = getStyleState();
                // Converts view pixels into bitmap pixels. With a 1080 px bitmap shown 540 px wide
                // the scale is 2, so a 20 px finger movement moves the box 40 bitmap pixels.
                float pixelScale = (float) renderedBitmap.getWidth() / previewImage.getWidth();
                // Shift location horizontally
                int pos = toPixelWidth(style.getLeft());
                // The detector's distance is the previous position minus the current one, so it is
                // subtracted. For example, left 10% of 1080 is 108; a distanceX of -20 at scale 2
                // gives 148, which is about 13.7%.
                pos -= (int) (distanceX * pixelScale);
                int minLeft = toPixelWidth(MARGIN);
                pos = Math.max(pos, minLeft);
                float posPercent = pixelXToPercent(pos);
                // The right-side clamp is done in percent: left can be at most 100 minus the box
                // width minus the 3% margin, so the box stays inside the image.
                posPercent = Math.min(posPercent, 100f - style.getWidth() - MARGIN);
                style.setLeft(posPercent);
                // Shift location vertically
                pos = percentToPixelY(style.getTop());
                pos -= (int) (distanceY * pixelScale);
                int minTop = percentToPixelY(MARGIN);
                pos = Math.max(pos, minTop);
                // renderResult, the value returned by the last drawText, is subtracted as the text
                // block's pixel height, so the block's bottom stays a margin above the image's
                // bottom edge; Math.max stops the limit from going negative when the text is
                // taller than the image.
                int maxTop = Math.max(0, renderedBitmap.getHeight() - renderResult - percentToPixelY(MARGIN));
                pos = Math.min(pos, maxTop);
                float posPercentV = pixelYToPercent(pos);
                style.setTop(Unit.PERCENT, posPercentV);
                style.setAnchor(Anchor.NONE);
                refreshPreview();
            }
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            openTextEditor();
            return true;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }
    }
    /**
     * Does nothing unless the collection enables the edit-text feature; the host receives the
     * current text and reference text through the listener set in onAttach.
     */
    private void openTextEditor() {
        // Let the host edit the text if the feature is enabled
        if (project != null && project.getFeatures().isEnabled("bc-allow-text-on-image-edit-text")) {
            textSelectionListener.onEditText(project, selectedEntry, text, referenceText);
        }
    }

    /**
     * Pinching scales the text box width. The scaling flag is set for the whole gesture so that
     * onScroll leaves the position alone meanwhile.
     */
    private class ImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            TextStyle style = getStyleState();
            // The scale factor is relative to the previous event, so widths compound: 50% times
            // 1.1 gives 55%, which setTextWidth then caps.
            float width = style.getWidth();
            width *= detector.getScaleFactor();
            setTextWidth(width);
            refreshWidthSlider();
            refreshPreview();
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    /**
     * Caps the width at 97% and at the space to the right of the box, then moves the left edge so
     * the alignment's anchor stays put. CENTER falls through into RIGHT with half the change. For
     * centered text at left 10 growing from 60 to 70, the left moves by 5 to 5. For right-aligned
     * text at left 30 growing from 40 to 50, the left moves to 20 and the right edge stays at 70.
     * Left alignment keeps its left edge, and the left edge never goes below 0.
     */
    private void setTextWidth(float width) {
        TextStyle style = getStyleState();
        float max = Math.min(100f - style.getLeft(), 97f);
        width = Math.min(width, max);
        float delta = width - style.getWidth();
        style.setWidth(width);
        switch (style.getAlignment()) {
            case CENTER:
                delta /= 2;
            case RIGHT:
                float position = style.getLeft();
                position = Math.max(position - delta, 0f);
                style.setLeft(position);
                break;
            default:
                break;
        }
    }

    /**
     * The one style instance that every control, gesture and render shares; lastStyle is a
     * separate snapshot that is compared against it.
     */
    private TextStyle getStyleState() {
        return textStyle;
    }

    private ExportListener getActivityCallback() {
        return getAppActivity().getExportListener();
    }

    /**
     * A full-width vertical column whose top padding is given in dp; tabs use TOP_MARGIN, and the
     * background grid uses none.
     */
    private LinearLayout createColumn(int marginTop) {
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setPadding(0, dpToPx(marginTop), 0, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    private LinearLayout createTabColumn() {
        return createColumn(TOP_MARGIN);
    }

    /**
     * Builds the tab pages in a fixed order. The font tab appears only when the app has more than
     * one font, and the reference tab only when there is reference text. Swiping is turned off, so
     * pages change only through the tabs.
     */
    private void setupTabs() {
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        CustomViewPager viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setSwipeable(false);
        if (tabLayout != null) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
            tabLayout.setSelectedTabIndicatorColor(getAccentColor());
            tabLayout.setBackgroundColor(getThemeColor("ImageTabsBackgroundColor", Color.WHITE));
            List<TabPage> pages = new ArrayList<>();
            pages.add(createBackgroundTab());
            if (hasMultipleFonts()) {
                pages.add(createFontTab());
            }
            pages.add(createTextSizeTab());
            pages.add(createAlignmentTab());
            pages.add(createColorTab());
            pages.add(createEffectsTab());
            pages.add(createFilterTab());
            pages.add(createBlurTab());
            if (StringUtils.isNotEmpty(referenceText)) {
                pages.add(createReferenceTab());
            }
            viewPager.setAdapter(new TabPagerAdapter(pages));
            // A limit of 10 is more than the nine possible pages, so every page stays attached and
            // its sliders keep receiving refreshes.
            viewPager.setOffscreenPageLimit(10);
            tabLayout.setupWithViewPager(viewPager);
            // Assumes setupWithViewPager made one tab per page in list order, so tab i takes page
            // i's icon. Tab 0 starts in the selected color because it is the page shown first.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    tab.setIcon(pages.get(i).getIcon());
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        icon.setColorFilter(createColorFilter(i == 0 ? getSelectedTabColor() : getUnselectedTabColor()));
                    }
                }
            }
            // Only the icon tint follows the selection; reselecting a tab changes nothing.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        icon.setColorFilter(createColorFilter(getSelectedTabColor()));
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    Drawable icon = tab.getIcon();
                    if (icon != null) {
                        icon.setColorFilter(createColorFilter(getUnselectedTabColor()));
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
    }

    /**
     * Shows the configured background images in a 4-column grid. Position 0 opens an image picker
     * instead of selecting an image.
     */
    private TabPage createBackgroundTab() {
        ViewGroup column = createColumn(0);
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_background);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RecyclerView recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            recyclerView.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            ImageFileList images = getBackgroundImages();
            backgroundAdapter = new BackgroundImageAdapter(getActivity(), getAppDefinition(), images);
            backgroundAdapter.setHighlightColor(getAccentColor());
            backgroundAdapter.setOnItemClickListener(new BackgroundImageAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // dirty is cleared first so the refreshPreview below is not dropped, even if
                    // an earlier render never finished.
                    dirty = false;
                    if (position == 0) {
                        // First item picks an image from the device
                        pickImage();
                    } else {
                        ImageFile image = backgroundAdapter.getImage(position);
                        // After the background is switched to an asset, recycleBitmaps clears
                        // every cached bitmap so refreshPreview decodes the new file and allocates
                        // a render bitmap of the new size.
                        getStyleState().setBackground(BackgroundSource.ASSETS, image.getFilename());
                        recycleBitmaps();
                        refreshPreview();
                    }
                }
            });
            recyclerView.setAdapter(backgroundAdapter);
            column.addView(recyclerView);
        }
        return page;
    }

    /**
     * Lists the fonts of the selected book's font set; with no collection, the adapter gets a null
     * list. Picking a font updates the style, reloads the typeface and redraws.
     */
    private TabPage createFontTab() {
        ViewGroup column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_font);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RecyclerView recyclerView = new RecyclerView(activity);
            recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            FontSet fontSet = project != null ? project.getFontSet(selectedEntry) : null;
            List fonts = fontSet != null ? fontSet.getFonts() : null;
            fontListAdapter = new FontListAdapter(recyclerView, getActivity(), getAppDefinition(), fonts);
            fontListAdapter.setTextColor(getTextColor());
            fontListAdapter.setHighlightColor(getAccentColor());
            fontListAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
                @Override
                public void onFontSelected(View view, String fontName) {
                    getStyleState().setFontName(fontName);
                    reloadTypeface();
                    refreshPreview();
                }
            });
            recyclerView.setAdapter(fontListAdapter);
            column.addView(recyclerView);
        }
        return page;
    }

    /**
     * Bold and italic toggles above the font size slider and the shadow size slider. Both sliders
     * are kept in fields so applySeekValue can tell them apart.
     */
    private TabPage createTextSizeTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_text_size);
        addStyleButtons(column);
        sizeSlider = createSlider(column, R.drawable.ic_text_size);
        if (showShadowSlider()) {
            shadowSlider = createSlider(column, R.drawable.ic_shadow_size);
        }
        return page;
    }

    private boolean showShadowSlider() {
        return true;
    }

    /**
     * Alignment buttons, then sliders for line spacing and for text box width.
     */
    private TabPage createAlignmentTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_align_center);
        addAlignmentButtons(column);
        lineSpacingSlider = createSlider(column, R.drawable.ic_offset);
        widthSlider = createSlider(column, R.drawable.ic_text_width);
        return page;
    }

    /**
     * Two side-by-side columns weighted 0.9 and 1.1. The left holds a saturation and brightness
     * square, and the right holds a hue bar and the opacity slider.
     */
    private TabPage createColorTab() {
        LinearLayout column = createTabColumn();
        column.setOrientation(LinearLayout.HORIZONTAL);
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_color);

        // Saturation and brightness picker on the left
        LinearLayout pickerColumn = new LinearLayout(getActivity());
        pickerColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f));
        pickerColumn.setPadding(dpToPx(18), dpToPx(6), dpToPx(6), dpToPx(12));
        pickerColumn.setOrientation(LinearLayout.VERTICAL);
        column.addView(pickerColumn);
        // The picker images are drawn to the view's measured size, which is zero before layout, so
        // both are redrawn each time their column is laid out.
        pickerColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSaturationBar();
            }
        });
        saturationView = new ImageView(getActivity());
        saturationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        saturationView.setScaleType(ImageView.ScaleType.FIT_XY);
        pickerColumn.addView(saturationView);
        saturationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only presses and drags pick a color; returning false for other actions leaves
                // them unhandled.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // Uses the current hue field with the touched saturation and brightness, stores
                // the color on the style, and redraws the square so its marker follows the finger.
                int color = pickSaturation((int) event.getX(), (int) event.getY());
                getStyleState().setTextColor(color);
                updateSaturationBar();
                refreshPreview();
                return true;
            }
        });

        // Hue bar and opacity slider on the right
        LinearLayout hueColumn = new LinearLayout(getActivity());
        hueColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
        hueColumn.setPadding(0, dpToPx(8), dpToPx(10), 0);
        hueColumn.setOrientation(LinearLayout.VERTICAL);
        column.addView(hueColumn);
        hueColumn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateHueBar();
            }
        });
        hueView = new ImageView(getActivity());
        hueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hueView.setScaleType(ImageView.ScaleType.FIT_XY);
        hueColumn.addView(hueView);
        hueView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // The hue field is updated before setHue, and both images are redrawn, because the
                // saturation square is painted in the current hue.
                hue = hueFromTouchX((int) event.getX());
                setHue(hue);
                updateHueBar();
                updateSaturationBar();
                refreshPreview();
                return true;
            }
        });
        // Smaller padding than the default slider, so it lines up under the hue bar in the
        // narrower right column.
        opacitySlider = createSlider(hueColumn, R.drawable.ic_opacity, dpToPx(4), dpToPx(12));
        return page;
    }

    /**
     * Effect buttons (none, shadow, glow) above the shadow opacity slider.
     */
    private TabPage createEffectsTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_effect_shadow);
        addEffectButtons(column);
        shadowOpacitySlider = createSlider(column, R.drawable.ic_shadow_opacity);
        return page;
    }

    /**
     * Brightness, contrast and saturation sliders. renderPreview applies their values to the
     * background bitmap.
     */
    private TabPage createFilterTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_brightness);
        brightnessSlider = createSlider(column, R.drawable.ic_brightness);
        contrastSlider = createSlider(column, R.drawable.ic_contrast);
        saturationSlider = createSlider(column, R.drawable.ic_saturation);
        return page;
    }

    /**
     * The single blur slider. Its value drives the radius of the Glide blur in refreshPreview.
     */
    private TabPage createBlurTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_blur);
        blurSlider = createSlider(column, R.drawable.ic_blur);
        return page;
    }

    /**
     * Bold and italic toggles and a size slider that apply only to the reference text, which are
     * separate properties on the style.
     */
    private TabPage createReferenceTab() {
        LinearLayout column = createTabColumn();
        TabPage page = new TabPage(column);
        page.setIcon(R.drawable.ic_reference);
        addReferenceStyleButtons(column);
        referenceSizeSlider = createSlider(column, R.drawable.ic_text_size);
        return page;
    }

    private LinearLayout createButtonRow() {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    /**
     * Each button flips its flag on the style, then retints every button to show the new state and
     * redraws.
     */
    private void addStyleButtons(LinearLayout layout) {
        LinearLayout row = createButtonRow();
        boldButton = createIconButton(R.drawable.ic_bold);
        row.addView(boldButton);
        italicButton = createIconButton(R.drawable.ic_italic);
        row.addView(italicButton);
        boldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setBold(!getStyleState().isBold());
                refreshButtons();
                refreshPreview();
            }
        });
        italicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setItalic(!getStyleState().isItalic());
                refreshButtons();
                refreshPreview();
            }
        });
        layout.addView(row);
    }

    /**
     * Same layout as addStyleButtons, but the toggles change the reference's bold and italic, not
     * the main text's.
     */
    private void addReferenceStyleButtons(LinearLayout layout) {
        LinearLayout row = createButtonRow();
        boldToggleButton = createIconButton(R.drawable.ic_bold);
        row.addView(boldToggleButton);
        italicToggleButton = createIconButton(R.drawable.ic_italic);
        row.addView(italicToggleButton);
        boldToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setReferenceBold(!getStyleState().isReferenceBold());
                refreshButtons();
                refreshPreview();
            }
        });
        italicToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setReferenceItalic(!getStyleState().isReferenceItalic());
                refreshButtons();
                refreshPreview();
            }
        });
        layout.addView(row);
    }

    /**
     * The three effect buttons are exclusive: each sets one ShadowStyle, and refreshButtons
     * highlights only the matching one.
     */
    private void addEffectButtons(LinearLayout layout) {
        LinearLayout row = createButtonRow();
        noEffectButton = createIconButton(R.drawable.ic_effect_none);
        row.addView(noEffectButton);
        shadowButton = createIconButton(R.drawable.ic_effect_shadow);
        row.addView(shadowButton);
        glowButton = createIconButton(R.drawable.ic_effect_glow);
        row.addView(glowButton);
        noEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setEffect(ShadowStyle.NONE);
                refreshButtons();
                refreshPreview();
            }
        });
        shadowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setEffect(ShadowStyle.SHADOW);
                refreshButtons();
                refreshPreview();
            }
        });
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setEffect(ShadowStyle.GLOW);
                refreshButtons();
                refreshPreview();
            }
        });
        layout.addView(row);
    }

    /**
     * The row is forced left-to-right so the left, center and right buttons keep that order in
     * right-to-left locales.
     */
    private void addAlignmentButtons(LinearLayout layout) {
        LinearLayout row = createButtonRow();
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        alignLeftButton = createIconButton(R.drawable.ic_align_left);
        row.addView(alignLeftButton);
        alignCenterButton = createIconButton(R.drawable.ic_align_center);
        row.addView(alignCenterButton);
        alignRightButton = createIconButton(R.drawable.ic_align_right);
        row.addView(alignRightButton);
        alignLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setAlignment(Alignment.LEFT);
                refreshButtons();
                refreshPreview();
            }
        });
        alignCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setAlignment(Alignment.CENTER);
                refreshButtons();
                refreshPreview();
            }
        });
        alignRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getStyleState().setAlignment(Alignment.RIGHT);
                refreshButtons();
                refreshPreview();
            }
        });
        layout.addView(row);
    }

    /**
     * Default padding: 18 dp on the left and 6 dp on top.
     */
    private ColorSeekBar createSlider(ViewGroup group, int icon) {
        return createSlider(group, icon, dpToPx(18), dpToPx(6));
    }

    /**
     * A row with a tinted icon and a seek bar taking the rest of the width. The returned bar must
     * be stored in its field, because applySeekValue identifies which value to change by comparing
     * the bar with each field.
     */
    private ColorSeekBar createSlider(ViewGroup group, int icon, int paddingLeft, int paddingTop) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(paddingLeft, paddingTop, dpToPx(18), 0);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(getActivity());
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(ICON_SIZE), LinearLayout.LayoutParams.MATCH_PARENT));
        iconView.setPadding(dpToPx(6), 0, dpToPx(6), 0);
        iconView.setImageResource(icon);
        iconView.setColorFilter(getIconTint());
        row.addView(iconView);
        ColorSeekBar seekBar = new ColorSeekBar(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        params.setMargins(0, 0, 0, 0);
        seekBar.setLayoutParams(params);
        seekBar.setPadding(dpToPx(4), dpToPx(8), 0, dpToPx(8));
        seekBar.setBarColor(getSliderBarColor());
        seekBar.setProgressColor(getSliderProgressColor());
        seekBar.setOnSeekBarChangeListener(new ColorSeekBar.OnChangeListener() {
            @Override
            public void onProgressChanged(ColorSeekBar bar, int progress) {
                applySeekValue(bar, progress);
                refreshPreview();
            }
        });
        row.addView(seekBar);
        group.addView(row);
        return seekBar;
    }

    /**
     * Download task for chapter audio, with a 512 buffer, no cancel, and the configured timeout.
     * The dialog title and message come from the fragment.
     */
    private class AudioDownloadTask extends DownloadTasks.DownloadTask {
        private final AudioDownloadRequest callback;

        public AudioDownloadTask(DownloadItem request, AudioDownloadRequest callback) {
            super(request);
            this.callback = callback;
        }

        @Override
        protected long getBufferSize() {
            return 512;
        }

        /**
         * Marks the download manager for refresh, then points the request's audio info at the
         * downloaded file, but only when the manager returns a non-empty path, before running the
         * request's completion listener if it has one.
         */
        @Override
        protected void onDownloaded() {
            AudioDownloadManager downloadManager = getAudioController().getDownloadManager();
            downloadManager.setRefreshNeeded(true);

            if (callback != null) {
                AudioInfo audioInfo = callback.getAudioInfo();
                String path = downloadManager.getAudioPath(callback, null);
                if (StringUtils.isNotEmpty(path)) {
                    audioInfo.setPath(path);
                    audioInfo.setDownloaded(true);
                }
                if (callback.hasOnComplete()) {
                    callback.getOnComplete().onComplete();
                }
            }
        }

        @Override
        protected boolean isCancelable() {
            return false;
        }

        @Override
        protected long getTimeout() {
            return TextOnImageFragment.this.getConfig().getDownloadTimeout();
        }

        @Override
        protected String getTitle() {
            return TextOnImageFragment.this.getDownloadTitle(getItem());
        }

        @Override
        protected String getMessage() {
            return TextOnImageFragment.this.getDownloadMessage(getItem());
        }
    }
    /**
     * Loads a fresh drawable each time and tints it with the accent color when selected and gray
     * otherwise.
     */
    private void tintButton(ImageButton button, int icon, boolean selected) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), icon, null);
        drawable = ImageUtils.tintDrawable(drawable, selected ? getAccentColor() : Color.GRAY);
        button.setImageDrawable(drawable);
    }
    /**
     * Menu codes 200 to 203 map to share image, share video, save image and save video; any other
     * value is ignored.
     */
    public void handleMenuAction(int action) {
        switch (action) {
            case 200:
                shareImage();
                break;
            case 201:
                shareVideo();
                break;
            case 202:
                saveImage();
                break;
            case 203:
                saveVideo();
                break;
        }
    }
    /**
     * action 2 shares; any other value saves. Both the storage and the media permission must be
     * granted, checked in that order, or nothing happens here.
     */
    public void saveOrShareImage(int action) {
        Uri uri = null;
        int writePermissionAction = action == 2 ? PERMISSION_WRITE_IMAGE_SHARE : PERMISSION_WRITE_IMAGE;
        PermissionHelper permissionChecker = getPermissions();
        boolean granted = permissionChecker.hasStoragePermission(writePermissionAction);
        if (granted) {
            granted = permissionChecker.hasMediaPermission(writePermissionAction);
        }
        if (granted) {
            String imagePath = getExportPath(reference, "jpg");
            // With scoped storage the JPEG goes into the media store under a bare file name.
            // Otherwise it is written to the export path, its parent folder is created first, and
            // the file is scanned so it shows up in galleries.
            if (DeviceUtils.isScopedStorage()) {
                imagePath = getExportFileName(reference) + ".jpg";
                uri = saveToMediaStore(imagePath);
            } else {
                FileHelper.createFolder(FileHelper.getParentFolder(imagePath));
                if (saveBitmapFile(imagePath)) {
                    File file = new File(imagePath);
                    uri = getStorage().getUriForFile(file);
                    scanMediaFile(imagePath);
                }
            }
            if (uri != null) {
                if (action == 2) {
                    ShareHelper share = new ShareHelper(getActivity(), getShareSettings());
                    trackShare("image", reference);
                    String name = getReferenceTitle();
                    share.shareImage(getLocalizedString("Share_Image"), uri, name);
                } else {
                    // The URI is only passed on when the image went to the media store
                    getActivityCallback().onImageSaved(imagePath, DeviceUtils.isScopedStorage() ? uri : null);
                }
            }
        }
    }
    /**
     * requestMode is stored before the permission check so exportOrRetry can resume with the same
     * save or share action after a download. With permission granted, a progress dialog is shown
     * and the selected chapter's audio is prepared, with ShareCallback receiving the outcome.
     */
    public void saveOrShareVideo(int action) {
        int permissionAction = action == 2 ? PERMISSION_WRITE_VIDEO_SHARE : PERMISSION_WRITE_VIDEO;
        PermissionHelper permissionChecker = getPermissions();
        boolean granted = permissionChecker.hasStoragePermission(permissionAction);
        requestMode=action;
        if (granted) {
            granted = permissionChecker.hasMediaPermission(permissionAction);
        }
        if (granted) {
            showProgressDialog(action);
            AudioFile audioClip = selectedEntry.getChapter(reference.getChapterNumber()).getAudioFile();

            ShareCallback callback = new ShareCallback(this, audioClip, action);
            prepareAudio(audioClip, callback);
        }
    }

    /**
     * Reacts to the audio preparation result. Ready audio goes straight to exportAudio. Missing
     * audio closes the progress dialog and starts a download whose completion resumes the export.
     * Errors show a message.
     */
    private class ShareCallback implements AudioListener {
        final TextOnImageFragment owner;
        final AudioFile audioClip;
        final int action;

        ShareCallback(TextOnImageFragment owner, AudioFile audioClip, int action) {
            this.owner = owner;
            this.audioClip = audioClip;
            this.action = action;
        }

        @Override
        public void onAudioReady(AudioRequest selection) {
            // Prepare audio
            String path = selection.getAudioInfo().getPath();
            owner.exportAudio(this.audioClip, path, action);
        }

        @Override
        public void onDownloadRequired(final AudioRequest selection) {
            // The progress dialog is closed before the download starts; ContinueAction shows it
            // again once the download completes.
            owner.dismissProgress();
            CompletionListener continueAction = new ContinueAction(this, selection);
            selection.setOnComplete(continueAction);
            owner.downloadAudio(selection);
        }

        /**
         * Resumes the export after a download, using the same request, whose audio info path the
         * download task fills in on success.
         */
        private class ContinueAction implements CompletionListener {
            final ShareCallback owner;
            final AudioRequest item;

            ContinueAction(ShareCallback owner, AudioRequest item) {
                this.owner = owner;
                this.item = item;
            }

            @Override
            public void onComplete() {
                // owner.owner is the fragment; the outer ShareCallback also has a field named
                // owner.
                owner.owner.showProgressDialog(action);
                onAudioReady(this.item);
            }
        }

        @Override
        public void onAudioError(AudioRequest selection) {
            owner.dismissProgress();
            // Tell user that audio is missing
            String errorMessage = selection.getAudioInfo().getErrorMessage();
            owner.showErrorMessage(errorMessage);
        }

        /**
         * A file that was never downloaded takes the same path as one that must be downloaded.
         */
        @Override
        public void onAudioNotDownloaded(AudioRequest selection) {
            onDownloadRequired(selection);
        }
    }

    /**
     * Indeterminate dialog titled for sharing when action is 2 and for saving otherwise; its only
     * button is Cancel.
     */
    private void showProgressDialog(int action) {
        String titleKey = (action == 2) ? "Share_Video" : "Text_On_Image_Save_Video";
        String title = getLocalizedString(titleKey);
        String message = getLocalizedString("Video_Creating_Video");

        DialogSettings dialog = new DialogSettings(title, message);
        dialog.setProgressMode(ProgressMode.INDETERMINATE);
        dialog.setActions(EnumSet.of(DialogAction.CANCEL));
        dialog.setListener(new DialogListener() {
            @Override
            public void onAction(Dialog dialog, DialogAction action) {
                if (action == DialogAction.CANCEL) {
                    cancelAction();
                }
            }
        });

        showProgress(dialog);
    }


    /**
     * Closes the dialog and cancels every task in the activity's task manager, not only the video
     * export.
     */
    private void cancelAction() {
        dismissProgress();
        getAppActivity().getTaskManager().cancelAll();
    }
    /**
     * Saves the rendered preview as image.jpg in the temp folder, then asks the media processor to
     * combine it with the converted audio into an MP4 at the export path. If the JPEG cannot be
     * written, no video is started.
     */
    private void saveVideo(final String audioPath, final int action) {
        final String imagePath = FileUtils.combine(getTempFolder(), "image.jpg");
        if (saveBitmapFile(imagePath)) {
            final String path = getExportPath(reference, "mp4");
            FileHelper.createFolder(FileHelper.getParentFolder(path));
            VideoMaker.Listener callback = new VideoMaker.Listener() {
                @Override
                public void onSuccess(String video) {
                    dismissProgress();
                    Uri uri = null;
                    // Under scoped storage the MP4 is copied into the media store and the export
                    // file is then deleted, so the returned URI is the handle to use. Otherwise
                    // the file stays and is scanned.
                    if (DeviceUtils.isScopedStorage()) {
                        String filename = getExportFileName(reference) + ".mp4";
                        String defaultPath = FileUtils.combine(getStorage().getPublicFolder(filename), getAppDefinition().getFolderName());
                        uri = getStorage().copyToMediaStore(path, defaultPath, filename);
                        FileHelper.deleteFile(path);
                    } else {
                        scanMediaFile(path);
                        File file = new File(path);
                        uri = getStorage().getUriForFile(file);
                    }
                    if (action == 2) {
                        ShareHelper share = new ShareHelper(getActivity(), getShareSettings());
                        trackShare("image-video", reference);
                        String name = getReferenceTitle();
                        share.shareVideo(getLocalizedString("Share_Video"), uri, name);
                    } else {
                        getActivityCallback().onVideoSaved(path, uri, imagePath);
                    }
                }

                @Override
                public void onProgress(String message, int num) {
                    Log.d("Video", message + " " + num);
                }

                // A failure only closes the progress dialog; no message is shown from here.
                @Override
                public void onFailure(String message) {
                    dismissProgress();
                }
            };
            getMediaProcessor().createVideo(imagePath, audioPath, path, callback);
        }
    }
    /**
     * Brings every control in line with the style. It runs once after the tabs are built; later
     * changes refresh only the controls they touch.
     */
    private void refreshAll() {
        TextStyle style = getStyleState();
        refreshButtons();
        refreshSliders(style);
        updateHueBar();
        updateSaturationBar();
        if (fontListAdapter != null) {
            fontListAdapter.setSelectedFont(style.getFontName());
        }
    }
    /**
     * Each button exists only if its tab was built (the reference toggles need reference text),
     * hence the null checks.
     */
    private void refreshButtons() {
        TextStyle style = getStyleState();
        if (alignLeftButton != null) {
            tintButton(alignLeftButton, R.drawable.ic_align_left, style.getAlignment() == Alignment.LEFT);
        }
        if (alignCenterButton != null) {
            tintButton(alignCenterButton, R.drawable.ic_align_center, style.getAlignment() == Alignment.CENTER);
        }
        if (alignRightButton != null) {
            tintButton(alignRightButton, R.drawable.ic_align_right, style.getAlignment() == Alignment.RIGHT);
        }
        if (boldButton != null) {
            tintButton(boldButton, R.drawable.ic_bold, style.isBold());
        }
        if (italicButton != null) {
            tintButton(italicButton, R.drawable.ic_italic, style.isItalic());
        }
        if (noEffectButton != null) {
            tintButton(noEffectButton, R.drawable.ic_effect_none, style.getEffect() == ShadowStyle.NONE);
        }
        if (shadowButton != null) {
            tintButton(shadowButton, R.drawable.ic_effect_shadow, style.getEffect() == ShadowStyle.SHADOW);
        }
        if (glowButton != null) {
            tintButton(glowButton, R.drawable.ic_effect_glow, style.getEffect() == ShadowStyle.GLOW);
        }
        if (boldToggleButton != null) {
            tintButton(boldToggleButton, R.drawable.ic_bold, style.isReferenceBold());
        }
        if (italicToggleButton != null) {
            tintButton(italicToggleButton, R.drawable.ic_italic, style.isReferenceItalic());
        }
    }
    /**
     * Converts each style value into slider progress over the same range that applySeekValue maps
     * back. For example, brightness 0 over -100..100 is progress 50, and line spacing 0 over
     * -20..100 is 16 after truncation.
     */
    private void refreshSliders(TextStyle style) {
        if (sizeSlider != null) {
            setSeekProgress(sizeSlider, style.getFontSize(), getMinTextSize(), getBaseTextSize());
        }
        if (shadowSlider != null) {
            setSeekProgress(shadowSlider, style.getShadowSize(), 0, .2f);
        }
        if (lineSpacingSlider != null) {
            setSeekProgress(lineSpacingSlider, style.getLineSpacing(), -20, 100);
        }
        refreshWidthSlider();
        if (opacitySlider != null) {
            setSeekProgress(opacitySlider, style.getOpacity(), 50, 100);
        }
        if (brightnessSlider != null) {
            setSeekProgress(brightnessSlider, style.getBrightness(), -100, 100);
        }
        if (contrastSlider != null) {
            setSeekProgress(contrastSlider, style.getContrast(), -80, 80);
        }
        if (saturationSlider != null) {
            setSeekProgress(saturationSlider, style.getSaturation(), -100, 100);
        }
        if (blurSlider != null) {
            setSeekProgress(blurSlider, style.getBlur(), 0, 10);
        }
        if (shadowOpacitySlider != null) {
            setSeekProgress(shadowOpacitySlider, style.getShadowOpacity(), 0, 0.2f);
        }
        if (referenceSizeSlider != null) {
            setSeekProgress(referenceSizeSlider, style.getReferenceSize(), 40, 100);
        }
    }
    /**
     * Skips when a render is already in progress, which lasts until renderPreview clears dirty,
     * including while an asynchronous blur is pending. On the first call after the bitmaps are
     * cleared, it decodes the background from assets or from storage according to its source.
     */
    private void refreshPreview() {
        if (dirty) return;
        dirty = true;
        TextStyle style = getStyleState();
        if (baseBitmap == null) {
            switch (style.getBackgroundSource()) {
                case ASSETS:
                    String path = getBackgroundPath();
                    baseBitmap = ImageUtils.loadAssetBitmap(getAssetManager(), path);
                    break;
                case STORAGE:
                    baseBitmap = BitmapFactory.decodeFile(getBackgroundPath());
                    break;
                default:
                    break;
            }
            // If decoding fails or the source is neither, a 1080 by 1080 black square stands in,
            // so rendering can always go ahead.
            if (baseBitmap == null) {
                baseBitmap = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_WIDTH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(baseBitmap);
                canvas.drawColor(Color.BLACK);
            }
            // A new base bitmap clears lastStyle, so blur and filters are recomputed against it
            // instead of reusing cached results.
            lastStyle = null;
        }
        if (baseBitmap != null) {
            // Blurs only when blur is on and its value changed since the last render. The radius
            // is a percentage of the image width: 1080 px at blur 5 gives 54. Glide runs the blur
            // asynchronously and renders the blurred bitmap, or the unblurred base if the load
            // fails.
            if (style.getBlur() > 0 && (lastStyle == null || style.getBlur() != lastStyle.getBlur())) {
                int radius = baseBitmap.getWidth() * style.getBlur() / 100;
                com.bumptech.glide.Glide.with(getAppActivity()).asBitmap().load(baseBitmap)
                        .transform(new BlurTransformation(radius))
                        .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap data, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFromMemoryCache) {
                                blurredBitmap = data;
                                renderPreview(blurredBitmap);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                // renderPreview posts its result to the UI thread itself, so it
                                // does not depend on which thread Glide calls back on.
                                renderPreview(baseBitmap);
                                return false;
                            }
                        })
                        .submit();
            } else {
                // Unchanged blur reuses the cached blurredBitmap; with blur at 0 the base bitmap
                // is drawn directly.
                Bitmap bitmap = style.getBlur() > 0 ? blurredBitmap : baseBitmap;
                renderPreview(bitmap);
            }
        }
    }
    /**
     * The export's download task, assigned by runDownloadTask.
     */
    private AudioDownloadTask audioDownloadTask = null;
    /**
     * Decoded background, kept until recycleBitmaps so style changes do not decode the file again.
     */
    private Bitmap baseBitmap = null;
    /**
     * Glide's blur result. It is only dropped, never recycled, here.
     */
    private Bitmap blurredBitmap = null;
    /**
     * The background after brightness, contrast and saturation, rebuilt only when one of those or
     * the blur changes.
     */
    private Bitmap filteredBitmap = null;

    /**
     * Loaded from assets on first use and reused for every render.
     */
    private Bitmap watermarkBitmap = null;
    /**
     * The canvas every render draws into, reused between renders. Saving, sharing, gestures and
     * percent conversions all read its size, so it must exist before any of those run.
     */
    private Bitmap renderedBitmap = null;
    /**
     * Draws the final preview. The dirty check drops callbacks that arrive after the render has
     * already finished.
     */
    private void renderPreview(Bitmap bitmap) {
        if (!dirty) return;
        TextStyle style = getStyleState();
        // When the style reports filters, filteredBitmap is rebuilt from the incoming bitmap only
        // if blur, brightness, contrast or saturation differs from the last render's snapshot;
        // otherwise the base bitmap is drawn as it is.
        if (getStyleState().hasFilters()) {
            if (lastStyle == null ||
                    style.getBlur() != lastStyle.getBlur() ||
                    style.getBrightness() != lastStyle.getBrightness() ||
                    style.getContrast() != lastStyle.getContrast() ||
                    style.getSaturation() != lastStyle.getSaturation()) {
                recycleFilteredBitmap();
                filteredBitmap = ImageUtils.applyFilters(bitmap, style.getContrast(), style.getBrightness(), style.getSaturation());
            }
            bitmap = filteredBitmap;
        } else {
            bitmap = baseBitmap;
        }
        // Allocated once per background, matching its size. If memory runs out, a half-size
        // RGB_565 bitmap is used instead, and the source is then scaled into it by the branch
        // below.
        if (renderedBitmap == null) {
            Bitmap.Config config = bitmap.getConfig();
            // The source may have no config
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            try {
                renderedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
            } catch (OutOfMemoryError e) {
                // Use less memory
                renderedBitmap = Bitmap.createBitmap(bitmap.getWidth() / 2, bitmap.getHeight() / 2, Bitmap.Config.RGB_565);
            }
        }
        Canvas canvas = new Canvas(renderedBitmap);
        // Same width means the same size, so the bitmap is copied directly; otherwise it is
        // stretched into the whole render bitmap.
        if (bitmap.getWidth() == renderedBitmap.getWidth()) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            Rect rect = new Rect();
            rect.set(0,0, renderedBitmap.getWidth(), renderedBitmap.getHeight());
            canvas.drawBitmap(bitmap, null, rect, null);
        }

        int imageHeight = renderedBitmap.getHeight();

        // Add watermark
        drawWatermark(canvas);

        // Text is drawn only when there is some; an empty text still yields the background and
        // watermark.
        if (StringUtils.isNotEmpty(text)) {
            if (needsRedraw) {
                // Shrink the text to at most 80% of the image height, then find the size
                // that fills 90% to use as the maximum of the size slider
                float textHeightPercent = updateRenderedSize() * 100f / imageHeight;
                // For example, if the text first measures 83% of the height, the size drops by 0.5
                // until it fits under 80%; that size is kept as the current one. The size then
                // grows by 2 until it reaches 90%, and that size becomes the top of the size
                // slider.
                while (textHeightPercent > 80) {
                    style.setFontSize(Unit.PERCENT, style.getFontSize() - 0.5f);
                    textHeightPercent = updateRenderedSize() * 100f / imageHeight;
                }
                float minTextSize = style.getFontSize();
                while (textHeightPercent < 90) {
                    style.setFontSize(Unit.PERCENT, style.getFontSize() + 2);
                    textHeightPercent = updateRenderedSize() * 100f / imageHeight;
                }
                baseTextSize = style.getFontSize();
                style.setFontSize(Unit.PERCENT, minTextSize);
                setSeekProgress(sizeSlider, style.getFontSize(), getMinTextSize(), getBaseTextSize());
                // Center the text vertically
                // A top of zero together with the CENTER anchor centers the block vertically. A
                // drag later switches the anchor to NONE so that the explicit top is used.
                style.setTop(Unit.PERCENT, 0);
                style.setAnchor(Anchor.CENTER);
            }
            // The renderer gets the current bitmap size on the style before drawing, the same way
            // updateRenderedSize sets it before measuring.
            getStyleState().setImageWidth(renderedBitmap.getWidth());
            getStyleState().setImageHeight(renderedBitmap.getHeight());
            // The returned value is kept in renderResult, which onScroll subtracts as the text
            // block's pixel height.
            renderResult = getTextRenderer().drawText(canvas, getStyleState(), typeface, text, referenceText);
        }
        needsRedraw = false;
        dirty = false;

        // Snapshot of the style just rendered; the next render compares against it to decide
        // whether blur and filters must be recomputed.
        if (lastStyle == null) {
            lastStyle = new TextStyle();
        }
        lastStyle.copyFrom(style);

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    previewImage.setImageBitmap(renderedBitmap);
                    previewImage.requestLayout();
                }
            });
        }
    }
    /**
     * Frees the filtered bitmap's pixels before it is replaced or dropped.
     */
    private void recycleFilteredBitmap() {
        if (filteredBitmap != null) {
            filteredBitmap.recycle();
            filteredBitmap = null;
        }
    }
    /**
     * Clears every per-background bitmap so the next refreshPreview decodes the new background and
     * allocates a render bitmap of its size. It also leads refreshPreview to clear lastStyle.
     */
    private void recycleBitmaps() {
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        blurredBitmap = null;
        recycleFilteredBitmap();
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
            renderedBitmap = null;
        }
    }
    /**
     * Scales the first configured watermark image to a percentage of the image width and keeps its
     * aspect ratio. On a 1080 px image at 20%, a 400 by 100 watermark becomes 216 by 54, placed by
     * the configured position and margin.
     */
    private void drawWatermark(Canvas canvas) {
        // Add watermark
        String watermarkImage = getWatermarkImage();
        if (StringUtils.isNotEmpty(watermarkImage)) {
            if (watermarkBitmap == null) {
                watermarkBitmap = ImageUtils.loadAssetBitmap(getAssetManager(), watermarkImage);
            }
            FeatureSettings features = getFeatureSettings();
            int margin = features.getInt("text-on-image-watermark-margin");
            int percent = features.getInt("text-on-image-watermark-width");
            String positionStr = features.getString("text-on-image-watermark-position");
            ImagePosition position = ImagePosition.fromString(positionStr);
            int w = renderedBitmap.getWidth() * percent / 100;
            double ratio = (double) watermarkBitmap.getHeight() / watermarkBitmap.getWidth();
            int h = (int)(ratio * w);
            Coordinates pos = ImagePosition.calculate(position, renderedBitmap.getWidth(), renderedBitmap.getHeight(), w, h, margin);
            Rect rect = new Rect();
            rect.set(pos.getX(), pos.getY(), pos.getX() + w, pos.getY() + h);
            canvas.drawBitmap(watermarkBitmap, null, rect, null);
        }
    }
    /**
     * Returns null when no watermark images are configured, which makes drawWatermark do nothing.
     */
    private String getWatermarkImage() {
        ImageFileList images = getConfig().getImageSets().getImagesOfType("watermark");
        return images != null && !images.isEmpty() ? images.get(0).getFilename() : null;
    }
    /**
     * Downloads only when the fragment is ready and the network is available. It asks the user
     * first unless downloading without confirmation is allowed; with no network it shows a message
     * instead.
     */
    private void downloadAudio(final AudioRequest item) {
        if (isReady()) {
            if (DeviceUtils.isNetworkAvailable(requireContext())) {
                if (canDownloadWithoutConfirmation()) {
                    startAudioDownload(item);
                } else {
                    confirmAudioDownload(item);
                }
            } else {
                showMessage(getLocalizedString("Audio_Download_Connect"));
            }
        }
    }
    /**
     * The file to fetch comes from the selected book and the current audio source, not from the
     * request. item must be an AudioDownloadRequest, or the cast throws a ClassCastException. When
     * the book has no audio file, nothing is downloaded.
     */
    private void startAudioDownload(final AudioRequest item) {
        // Start the download of the audio for the selected book
        AudioSource audioSource = getAudioSource();
        AudioFile audioClip = getAudioFile(selectedEntry, audioSource);
        if (audioClip != null) {
            MediaDownload download = new MediaDownload(project, selectedEntry, audioClip.getFilename(), audioClip.getSource());
            downloadMedia(download, true, (AudioDownloadRequest) item);
        }
    }
    /**
     * Yes starts the download; any other answer closes the progress dialog, which ends the export.
     */
    private void confirmAudioDownload(final AudioRequest item) {
        final String title = getLocalizedString("Audio_Download_Title");
        final String message = getLocalizedString("Audio_Download_Confirm");
        EnumSet<DialogAction> actions = EnumSet.of(DialogAction.YES, DialogAction.NO);
        DialogListener listener = new DialogListener() {
            @Override
            public void onAction(Dialog dialog, DialogAction action) {
                if (action == DialogAction.YES) {
                    startAudioDownload(item);
                } else {
                    dismissProgress();
                }
            }
        };

        DialogSettings dialog = new DialogSettings(title, message);
        dialog.setActions(actions);
        dialog.setListener(listener);
        showDialog(dialog);
    }
    // Calculates rendered size
    private int updateRenderedSize() {
        // The measurement uses the same inputs as drawText in renderPreview, so the fitting loop
        // sizes text exactly as it will be drawn.
        getStyleState().setImageWidth(renderedBitmap.getWidth());
        getStyleState().setImageHeight(renderedBitmap.getHeight());
        return getTextRenderer().measureTextHeight(getStyleState(), typeface, text, referenceText);
    }
    /**
     * If the style has no background yet, a random configured background image is chosen and
     * stored on the style, so later calls return the same path. With no configured images, the
     * style's own path is returned.
     */
    private String getBackgroundPath() {
        TextStyle style = getStyleState();
        if (!style.hasBackground()) {
            ImageFileList imageFiles = getBackgroundImages();
            if (!imageFiles.isEmpty()) {
                // Choose a file randomly
                int imageIndex = new Random().nextInt(imageFiles.size());
                style.setBackground(BackgroundSource.ASSETS, imageFiles.get(imageIndex).getFilename());
            }
        }
        return style.getBackgroundPath();
    }
    private ImageFileList getBackgroundImages() {
        return getAppDefinition().getConfig().getImageSets().getImagesOfType("background");
    }
    /**
     * Counts the fonts in the app configuration, not in the selected book's font set.
     */
    private boolean hasMultipleFonts() {
        return getAppDefinition().getConfig().getFontSettings().getFontCount() > 1;
    }
    private float getMinTextSize() {
        return MIN_TEXT_SIZE;
    }
    /**
     * Starts at 13% and is replaced by each text-fitting pass in renderPreview. It is the maximum
     * of the size slider.
     */
    private float getBaseTextSize() {
        return baseTextSize;
    }
    /**
     * Keeps the text color's saturation and brightness and swaps in the touched hue.
     */
    private void setHue(int hue) {
        float[] hsv = getHsvForText();
        hsv[0] = hue;
        int c = Color.HSVToColor(hsv);
        getStyleState().setTextColor(c);
    }
    /**
     * Stretches the 361-pixel hue gradient into the bar between the side padding and draws a
     * rounded marker filled with the pure hue and outlined in the icon tint. With width 600 and 48
     * px padding, hue 180 is at 0.5 times 504 plus 48, which is 300. The canvas bitmap is reused
     * until the width changes.
     */
    private Bitmap buildHueBar(int width) {
        int viewHeight = dpToPx(ICON_SIZE);
        if (hueBarBitmap == null) {
            hueBarBitmap = createHueBitmap();
        }

        int margin = dpToPx(ICON_DIVIDER);

        int padding = getBarPadding();
        if (hueBarCanvasBitmap == null || hueBarCanvasBitmap.getWidth() != width) {
            hueBarCanvasBitmap = Bitmap.createBitmap(width, viewHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(hueBarCanvasBitmap);
        // The reused bitmap is cleared first so the previous marker does not remain.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Rect rect = new Rect();
        rect.set(padding, margin, width - padding, viewHeight - margin);
        canvas.drawBitmap(hueBarBitmap, null, rect, null);
        float hueFloat = hue;
        int hueX = (int)(hueFloat / 360 * (width - 2 * padding) + padding);
        Paint paint = new Paint();
        float[] hsv = {hueFloat, 1, 1};
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.HSVToColor(hsv));
        int markerHalfWidth = dpToPx(BORDER_MARGIN);
        int corner = dpToPx(3);
        RectF markerRect = new RectF(hueX - markerHalfWidth, corner, hueX + markerHalfWidth, viewHeight - corner);
        canvas.drawRoundRect(markerRect, corner, corner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getIconTint());
        paint.setStrokeWidth(ImageUtils.dpToPixels(getContext(), 2.5f));
        canvas.drawRoundRect(markerRect, corner, corner, paint);
        return hueBarCanvasBitmap;
    }
    /**
     * A width of zero means the view has not been laid out; the layout listener draws the bar
     * later.
     */
    private void updateHueBar() {
        if (hueView.getWidth() > 0) {
            Bitmap hueBar = buildHueBar(hueView.getWidth());
            hueView.setImageBitmap(hueBar);
        }
    }
    private int getBarPadding() {
        return dpToPx(HUE_PADDING);
    }
    private Bitmap createHueBitmap() {
        // One pixel per hue degree at full saturation and brightness
        final int STEPS = 360;
        // 361 pixels so that both hue 0 and hue 360 have a column.
        Bitmap hueGradientBitmap = Bitmap.createBitmap(STEPS + 1, 1, Bitmap.Config.ARGB_8888);
        int[] hueColors = new int[STEPS + 1];
        float[] hsv = {0, 1, 1};
        for (int hue = 0; hue <= STEPS; hue++) {
            hsv[0] = hue;
            hueColors[hue] = Color.HSVToColor(hsv);
        }
        hueGradientBitmap.setPixels(hueColors, 0, STEPS + 1, 0, 0, STEPS + 1, 1);
        return hueGradientBitmap;
    }
    /**
     * Inverse of the marker placement in buildHueBar, clamped to 0..360; integer division
     * truncates. With width 600 and 48 px padding, x = 300 gives 360 times 252 divided by 504,
     * which is 180.
     */
    private int hueFromTouchX(int x) {
        final int maxHue = 360;
        int padding = getBarPadding();
        int viewWidth = hueView.getWidth();
        int touchedHue = maxHue * (x - padding) / (viewWidth - 2 * padding);
        touchedHue = Math.max(0, touchedHue);
        touchedHue = Math.min(touchedHue, maxHue);
        return touchedHue;
    }
    private void updateSaturationBar() {
        if (saturationView.getWidth() > 0 && saturationView.getHeight() > 0) {
            Bitmap saturationBar = buildSaturationPicker(saturationView.getWidth(), saturationView.getHeight());
            saturationView.setImageBitmap(saturationBar);
        }
    }
    /**
     * Uses 8 dp less padding than the hue bar, matching buildSaturationPicker. Saturation grows
     * left to right, and brightness is inverted so the top is brightest. With width 300 and 24 px
     * padding, x = 150 gives saturation 0.5. The saturation is also kept in a field for
     * getHsvForText.
     */
    private int pickSaturation(int x, int y) {
        int padding = dpToPx(HUE_PADDING - 8);
        float viewWidth = saturationView.getWidth();
        saturation = (x - padding) / (viewWidth - 2 * padding);
        saturation = Math.max(0, saturation);
        saturation = Math.min(saturation, 1);

        float viewHeight = saturationView.getHeight();
        float brightness = (y - padding) / (viewHeight - 2 * padding);
        brightness = Math.max(0, brightness);
        brightness = Math.min(brightness, 1);
        brightness = 1 - brightness;
        float[] hsv = {hue, saturation, brightness};
        return Color.HSVToColor(hsv);
    }
    private Bitmap buildSaturationPicker(int width, int height) {
        // Saturation grows to the right and brightness grows upwards for the current hue
        final int STEPS = 100;
        // The 101 by 101 grid is rebuilt on every call, because the hue may have changed since the
        // last one.
        int size = STEPS + 1;
        if (saturationSourceBitmap == null) {
            saturationSourceBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        int[] colors = new int[size * size];
        int colorIndex = 0;
        float[] cellHsv = new float[3];
        // Rows run from brightness 100 down to 0, so the first row of pixels, at the top, is the
        // brightest.
        for (int brightness = STEPS; brightness >= 0; brightness--) {
            for (int saturation = 0; saturation <= STEPS; saturation++) {
                cellHsv[0] = hue;  // Always set hue
                cellHsv[1] = saturation / (float) STEPS; // range 0 to 1
                cellHsv[2] = brightness / (float) STEPS;
                colors[colorIndex] = Color.HSVToColor(cellHsv);
                colorIndex++;
            }
        }
        saturationSourceBitmap.setPixels(colors, 0, size, 0, 0, size, size);
        float[] hsv = getHsvForText();
        // The output bitmap is reused unless the view's size changed, in which case it is recycled
        // and reallocated.
        if (saturationBitmap != null) {
            if (saturationBitmap.getWidth() != width || saturationBitmap.getHeight() != height) {
                saturationBitmap.recycle();
                saturationBitmap = null;
            }
        }
        if (saturationBitmap == null) {
            saturationBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(saturationBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int padding = dpToPx(HUE_PADDING - 8);
        Rect rect = new Rect();
        rect.set(padding, padding, width - padding, height - padding);
        canvas.drawBitmap(saturationSourceBitmap, null, rect, null);
        // The marker sits at the text color's saturation and brightness using the same padding and
        // inversion as pickSaturation, so it lands where the user touched.
        int beamX = (int)(hsv[1] * (width - 2 * padding) + padding);
        float brightness = hsv[2];
        int beamY = (int)((1 - brightness) * (height - 2 * padding) + padding);
        int radius = dpToPx(6);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getTextColorInt());
        canvas.drawCircle(beamX, beamY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // A black outline on pale, bright colors (saturation under 0.4, brightness over 0.6) and
        // white elsewhere keeps the marker visible.
        paint.setColor(hsv[1] < .4 && hsv[2] > .6 ? Color.BLACK : Color.WHITE);
        paint.setStrokeWidth(dpToPx(3));
        canvas.drawCircle(beamX, beamY, radius, paint);
        return saturationBitmap;
    }
    /**
     * The text color converted to HSV. At zero brightness the color is black, whose HSV form has
     * no saturation, so the last picked saturation is put back to keep the marker from jumping to
     * the left edge.
     */
    private float[] getHsvForText() {
        float[] hsv = new float[3];
        int textColor = getTextColorInt();
        Color.colorToHSV(textColor, hsv);
        if (hsv[2] == 0) {
            hsv[1] = saturation; // Don't reset beam location when brightness is at 0
        }
        return hsv;
    }
    /**
     * White is used when the style's color cannot be parsed.
     */
    private int getTextColorInt() {
        return ImageUtils.parseColor(getStyleState().getTextColor(), Color.WHITE);
    }
    /**
     * Range 20..100, the same as the width branch of applySeekValue. It is also called during
     * pinches so the slider follows the gesture.
     */
    private void refreshWidthSlider() {
        if (widthSlider != null) {
            setSeekProgress(widthSlider, getStyleState().getWidth(), 20, 100);
        }
    }
    private int getTextColor() {
        return getThemeColor("TextColor", Color.BLACK);
    }
    /**
     * Same theme entry as getTextColor, with dark gray instead of black as the fallback.
     */
    private int getIconTint() {
        return getThemeColor("TextColor", Color.DKGRAY);
    }
    private int getAccentColor() {
        return getSliderProgressColor();
    }
    private int getSelectedTabColor() {
        return getAccentColor();
    }
    private int getUnselectedTabColor() {
        return Color.parseColor("#909090");
    }
    /**
     * SRC_IN keeps the icon's shape from its alpha and replaces its color with the given one.
     */
    private ColorFilter createColorFilter(int color) {
        return BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN);
    }
    private int getSliderBarColor() {
        return getThemeColor("SliderBarColor", Color.LTGRAY);
    }
    private int getSliderProgressColor() {
        return getThemeColor("SliderProgressColor", Color.GRAY);
    }
    /**
     * Looks the name up in the app's current color theme; defaultColor is passed to parseColor as
     * the fallback.
     */
    private int getThemeColor(String name, int defaultColor) {
        return ImageUtils.parseColor(getAppDefinition().getStyles().getColorThemes().getColor(name, getAppDefinition().getStyles().getColorTheme()), defaultColor);
    }
    private void exportAudio(final AudioFile audioClip, final String path, final int action) {
        // Convert the audio into the temp folder, then build the video from it
        final String outputPath = FileUtils.combine(getTempFolder(), "output.m4a");
        VideoMaker.Listener callback = new VideoMaker.Listener() {
            @Override
            public void onSuccess(String file) {
                saveVideo(outputPath, action);
            }

            @Override
            public void onProgress(String message, int num) {
            }

            @Override
            public void onFailure(String message) {
                dismissProgress();
            }
        };

        String audioPath = path;
        if (audioPath.startsWith("content://")) {
            Uri uri = Uri.parse(audioPath);
            getStorage().prepare();
            audioPath = getStorage().getFilePath(uri);
        }
        getMediaProcessor().convertAudio(this.reference, audioClip, audioPath, outputPath, callback, false);
    }

    /**
     * Writes renderedBitmap with quality argument 90 into the app's folder under the public folder
     * chosen for the file name, returning the media store URI.
     */
    private Uri saveToMediaStore(String fileName) {
        String folder = FileUtils.combine(getStorage().getPublicFolder(fileName), getAppDefinition().getFolderName());
        return ImageUtils.saveToMediaStore(getAppContext(), renderedBitmap, fileName, 90, folder);
    }
    /**
     * Writes renderedBitmap, so the saved file has the preview's resolution, including the
     * half-size fallback after an out-of-memory error.
     */
    private boolean saveBitmapFile(String path) {
        return ImageUtils.saveBitmap(renderedBitmap, path, 90);
    }
    private void scanMediaFile(String path) {
        FileUtils.scanFile(getAppActivity(), path);
    }

    /**
     * Also updates the arguments bundle so a recreated view reads the new text. needsRedraw is not
     * set here, so the font size is not refitted to the new text.
     */
    public void updateText(String newText, String newReferenceText) {
        text = newText;
        referenceText = newReferenceText;
        Bundle args = this.getArguments();
        if (args != null) {
            args.putString(ARG_TEXT_PARAM, text);
            args.putString(ARG_REF_TEXT_PARAM, referenceText);
        }
        refreshPreview();
    }

    @Override
    public int getMaxTextSize() {
        return MAX_PREVIEW_HEIGHT;
    }

    /**
     * Converts a pixel on renderedBitmap into a percentage of its width: on a 1080 px bitmap, 54
     * px is 5%. These conversions need renderedBitmap, so they work only after the first render.
     */
    public float pixelXToPercent(int pos) {
        return (float)(pos * 100.0 / renderedBitmap.getWidth());
    }
    public float pixelYToPercent(int pos) {
        return (float)(pos * 100.0 / renderedBitmap.getHeight());
    }
    /**
     * Truncates toward zero: 3% of a 1080 px height is 32.4, which becomes 32.
     */
    public int percentToPixelY(float percent) {
        return (int)(percent * renderedBitmap.getHeight() / 100);
    }
    private int toPixelWidth(float percent) {
        return (int)(percent * renderedBitmap.getWidth() / 100);
    }

    public void shareImage() {
        saveOrShareImage(2);
    }

    public void shareVideo() {
        saveOrShareVideo(2);
    }

    public void saveImage() {
        saveOrShareImage(1);
    }

    public void saveVideo() {
        saveOrShareVideo(1);
    }

    /**
     * Keeps the task in a field and starts it with the download URL and the cache path.
     */
    @Override
    protected void runDownloadTask(DownloadItem request, String cachePath, AudioDownloadRequest callback) {
        audioDownloadTask = new AudioDownloadTask(request, callback);
        audioDownloadTask.execute(request.getUrl(), cachePath);
    }

    /**
     * If the downloaded file is already on the device, the export resumes with the action saved in
     * requestMode and the selected chapter's audio; otherwise the media file is requested again.
     */
    @Override
    protected void exportOrRetry(MediaDownload request, boolean retry, AudioDownloadRequest callback) {
        FileType type = getFileType(request.getCollection());
        String exportPath = getMediaProcessor().findMediaFile(request.getFilename(), type, request.getCollection().getId());
        if (StringUtils.isNotEmpty(exportPath)) {
            int action = requestMode;
            showProgressDialog(action);
            AudioFile audioClip = selectedEntry.getChapter(reference.getChapterNumber()).getAudioFile();
            exportAudio(audioClip, exportPath, action);
        } else {
            requestMediaFile(request, true, callback);
        }
    }
    /**
     * An empty path keeps the current background, but the bitmaps are still cleared and the
     * preview is reloaded.
     */
    public void setStorageBackground(String path) {
        if (StringUtils.isNotEmpty(path)) {
            getStyleState().setBackground(BackgroundSource.STORAGE, path);
        }
        recycleBitmaps();
        refreshPreview();
    }

    private void pickImage() {
        if (isPhotoPickerAvailable()) {
            launchPhotoPicker();
        } else {
            launchLegacyPicker();
        }
    }

    /**
     * Called only when the picker is available, the same condition under which registerPhotoPicker
     * created the launcher.
     */
    private void launchPhotoPicker() {
        // Launch the photo picker and let the user choose only images.
        photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());

    }
    /**
     * Resolves the picked URI to a file path and hands it to the host through onTextSelected; a
     * null URI means nothing was picked.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            String fileName = getStorage().getFilePath(uri);
            Log.d("AB-PhotoPicker", "Selected URI: " + uri);
            Log.d("AB-PhotoPicker", "Selected Filename: " + fileName);
            textSelectionListener.onTextSelected(fileName);
        } else {
            Log.d("AB-PhotoPicker", "No media selected");
        }
    }
    public boolean hasReference() {
        Bundle args = getArguments();
        if (args != null) {
            String referenceString = args.getString(ARG_REFERENCE_PARAM);
            return StringUtils.isNotEmpty(referenceString);
        }
        return false;
    }
    private String getReferenceTitle() {
        return getAppDefinition().getReferenceTitle(reference);
    }
    /**
     * Needs image permission. The chooser is started from the activity, so its result with request
     * code 2000 goes to the activity's onActivityResult, not to this fragment.
     */
    private void launchLegacyPicker() {
        if (getPermissions().hasImagePermission(PERMISSION_CHOOSE_BACKGROUND_IMAGE)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivityForResult(intent, BACKGROUND_IMAGE_CHOOSER_REQUEST);
            }
        }
    }
    private ImageButton createIconButton(int icon) {
        ImageButton button = new ImageButton(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(params);
        button.setImageResource(icon);
        return button;
    }
    /**
     * Inverse of mapProgress: progress 0..100 over the range minValue..maxValue. Example: opacity 75 in
     * 50..100 gives 50. The ranges used here must match those in applySeekValue, or a slider would
     * jump on its first change.
     */
    private void setSeekProgress(ColorSeekBar seekBar, float value, float minValue, float maxValue) {
        seekBar.setProgress((int) ((value - minValue) * 100 / (maxValue - minValue)));
    }
    /**
     * Maps progress 0..100 linearly onto min..max: progress 50 over -100..100 gives 0.
     */
    private float mapProgress(int progress, float min, float max) {
        return min + progress * (max - min) / 100;
    }
    /**
     * The cast truncates toward zero: progress 33 over -20..100 gives 19.6, stored as 19.
     */
    private int mapProgressToInt(int progress, float min, float max) {
        return (int) mapProgress(progress, min, max);
    }
    /**
     * Identifies the slider by comparing references with each field, so only bars stored in those
     * fields have any effect.
     */
    private void applySeekValue(View seekBar, int progress) {
        TextStyle style = getStyleState();
        if (seekBar == sizeSlider) {
            style.setFontSize(Unit.PERCENT, mapProgress(progress, getMinTextSize(), getBaseTextSize()));
        } else if (seekBar == shadowSlider) {
            style.setShadowSize(mapProgress(progress, 0, .2f));
        } else if (seekBar == lineSpacingSlider) {
            style.setLineSpacing(Unit.PERCENT, mapProgressToInt(progress, -20, 100));
        } else if (seekBar == widthSlider) {
            // Changes the box width through setTextWidth, so the alignment-aware left shift and the
            // 97% cap also apply to slider changes.
            setTextWidth(mapProgress(progress, 20, 100));
        } else if (seekBar == opacitySlider) {
            style.setOpacity(mapProgressToInt(progress, 50, 100));
        } else if (seekBar == brightnessSlider) {
            style.setBrightness(mapProgressToInt(progress, -100, 100));
        } else if (seekBar == contrastSlider) {
            style.setContrast(mapProgressToInt(progress, -80, 80));
        } else if (seekBar == saturationSlider) {
            style.setSaturation(mapProgressToInt(progress, -100, 100));
        } else if (seekBar == blurSlider) {
            style.setBlur(mapProgressToInt(progress, 0, 10));
        } else if (seekBar == shadowOpacitySlider) {
            style.setShadowOpacity(mapProgress(progress, 0, 0.2f));
        } else if (seekBar == referenceSizeSlider) {
            style.setReferenceSize(mapProgressToInt(progress, 40, 100));
        }
    }

    /**
     * Implemented by the host activity: onTextSelected receives the file path of a picked
     * background image, and onEditText receives the current text so the host can edit it.
     */
    public interface OnTextSelectedListener {
        void onTextSelected(String path);
        void onEditText(BookCollection project, Book selectedEntry, String text, String referenceText);
    }

    private static final String ARG_TEXT_PARAM = "text";
    private static final String ARG_REF_TEXT_PARAM = "ref-text";
    private static final String ARG_REFERENCE_PARAM = "reference";
    /**
     * Request code for the legacy image chooser; the activity receives the result with this code.
     */
    private static final int BACKGROUND_IMAGE_CHOOSER_REQUEST = 2000;
    /**
     * Request codes passed to PermissionHelper; save and share use different codes for images and
     * for videos.
     */
    private static final int PERMISSION_WRITE_IMAGE = 204;
    private static final int PERMISSION_WRITE_VIDEO = 209;
    private static final int PERMISSION_WRITE_IMAGE_SHARE = 205;
    private static final int PERMISSION_WRITE_VIDEO_SHARE = 206;
    private static final int PERMISSION_CHOOSE_BACKGROUND_IMAGE = 210;
    /**
     * Side length of the black square used when no background can be decoded.
     */
    private static final int PREVIEW_WIDTH = 1080;
    private static final int MAX_PREVIEW_HEIGHT = 75;
    /**
     * Gap, in percent of the image size, that drags keep between the text box and the image edges.
     */
    private static final int MARGIN = 3; // percent
    /**
     * Lowest font size, in percent, on the size slider.
     */
    private static final float MIN_TEXT_SIZE = 3;
    private static final int TOP_MARGIN = 10;
    private static final float BASE_TEXT_SIZE = 13F; // %
    private static final int ICON_SIZE = 36;
    private static final int ICON_DIVIDER = 6;
    private static final int BORDER_MARGIN = 6;
    /**
     * Side padding of the hue bar in dp; the saturation square uses 8 dp less.
     */
    private static final int HUE_PADDING = 16;

    private String text; // Text shown on the image
    private String referenceText; // Optional reference text
    private BackgroundImageAdapter backgroundAdapter;
    private Reference reference;
    private Book selectedEntry;
    private BookCollection project;
    private OnTextSelectedListener textSelectionListener = null;
    /**
     * Pixel height returned by the last drawText, used to keep a dragged text block above the
     * bottom margin.
     */
    private int renderResult;
    private TextStyle lastStyle;
    /**
     * True until the first render with text has fitted the font size and centered the block.
     */
    private boolean needsRedraw = true;
    private float baseTextSize = BASE_TEXT_SIZE;

    /**
     * Picked hue and saturation, kept apart from the text color so that choices which black cannot
     * hold in HSV survive.
     */
    private int hue = 0;
    private float saturation = 0f;

    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * True between the start and end of a pinch; onScroll ignores drags meanwhile.
     */
    private boolean scaling = false;
    /**
     * The action (2 for share, otherwise save) of the last video request, so an export resumed
     * after a download keeps it.
     */
    private int requestMode;

    private ImageView hueView;
    private ImageView saturationView;
    private Bitmap hueBarCanvasBitmap;
    private Bitmap saturationSourceBitmap;
    private Bitmap saturationBitmap;

    private Bitmap hueBarBitmap;

    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton noEffectButton;
    private ImageButton shadowButton;
    private ImageButton glowButton;
    private ImageButton boldToggleButton;
    private ImageButton italicToggleButton;

    private FontFace typeface;

    private TextStyle textStyle;

    private ColorSeekBar widthSlider;
    private ColorSeekBar sizeSlider;
    private ColorSeekBar shadowSlider;
    private ColorSeekBar lineSpacingSlider;
    private ColorSeekBar opacitySlider;
    private ColorSeekBar brightnessSlider;
    private ColorSeekBar contrastSlider;
    private ColorSeekBar saturationSlider;
    private ColorSeekBar blurSlider;
    private ColorSeekBar shadowOpacitySlider;
    private ColorSeekBar referenceSizeSlider;
    private FontListAdapter fontListAdapter;
    /**
     * True from the start of refreshPreview until renderPreview finishes. While it is set, new
     * refreshPreview calls return at once.
     */
    private boolean dirty = false;
}
