/*
 * Lets the user restyle the diary preview: background and text colour, font, font size, ruled
 * lines and a background pattern. Every choice is written to Constants first, and the screen then
 * repaints by reading Constants back, mostly through applyTheme. onCreate must find every view it
 * later touches before it calls applyTheme, because applyTheme uses the toolbar, the layout, the
 * preview and the scroll view. Pickers, the seek bar and the pattern grid share the Constants
 * values and the allFonts and allPatterns lists, whose positions index the rows the dialogs and
 * adapter show. LinedTextView reads the ruled-line flag from Constants each time it draws.
 */
package diary.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import diary.R;
import diary.activities.patterns.OnPatternSelectListener;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternAdapter;
import diary.activities.patterns.PatternUtils;
import diary.activities.pictures.MarginDecoration;
import diary.custom.MyDividerItemDecoration;
import diary.custom.RecyclerTouchListener;
import diary.interfaces.RecycleViewClickListener;
import diary.plus.plus.Constants;
import diary.utils.ColorUtils;
import diary.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorStyleActivity extends MyBaseActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnPatternSelectListener {

    /**
     * Takes the chosen colour, size and typeface, and is invalidated when the ruled-line switch
     * flips so its next draw rereads the flag.
     */
    private TextView diaryMessagePreview;
    private RelativeLayout colorAndStyleRelativeLayout;
    private SeekBar fontSizeSeekBar;
    private SwitchCompat showLinedTextSwitch;
    /**
     * The font dialog's adapter shows this list, so a clicked position indexes straight into it.
     */
    private ArrayList<FontUtils.SingleRow> allFonts;
    private NestedScrollView mNestedScrollView;
    private PatternAdapter mAdapter;
    /**
     * The same list is handed to PatternAdapter, so positions reported by OnPatternSelected index
     * into it.
     */
    private List<Pattern> allPatterns;
    private Toolbar myToolbar;

    /**
     * Views are assigned before applyTheme runs at the end, since applyTheme dereferences them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_color_style);

        myToolbar = findViewById(R.id.color_and_style_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.color_and_style);
        }

        allFonts = FontUtils.getFontList(this);
        allPatterns = PatternUtils.getPatterns();

        colorAndStyleRelativeLayout = findViewById(R.id.color_and_style_layout);

        diaryMessagePreview = findViewById(R.id.diaryMessagePreview);

        showLinedTextSwitch = findViewById(R.id.showLinedTextSwitch);
        // The stored state is set before the listener is attached, so restoring it does not write
        // the value back to Constants.
        showLinedTextSwitch.setChecked(Constants.getShowLineForTextArea());
        showLinedTextSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Constants.setShowLineForTextArea(isChecked);
            // A redraw is requested so the preview picks up the new flag in onDraw.
            diaryMessagePreview.invalidate();
        });

        AppCompatImageView selectTheme = findViewById(R.id.theme_picker);
        selectTheme.setOnClickListener(this);

        AppCompatImageView textColorPicker = findViewById(R.id.textColorPicker);
        textColorPicker.setOnClickListener(this);

        AppCompatImageView textFontPicker = findViewById(R.id.textFontPicker);
        textFontPicker.setOnClickListener(this);

        // With no fonts the picker is hidden; otherwise each font is requested once with applyFont
        // false, so the callback ignores the result and the call only starts retrieval.
        if (allFonts.size() == 0) {
            textFontPicker.setVisibility(View.GONE);
        } else {
            for (FontUtils.SingleRow singleRow : allFonts) {
                applyDownloadableFont(singleRow.font, false);
            }
        }

        AppCompatImageView fontIncrease = findViewById(R.id.fontIncrease);
        fontIncrease.setOnClickListener(this);

        AppCompatImageView fontDecrease = findViewById(R.id.fontDecrease);
        fontDecrease.setOnClickListener(this);

        fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar);
        fontSizeSeekBar.setOnSeekBarChangeListener(this);
        // The listener is already attached, so if this changes the progress, onProgressChanged
        // stores it and resizes the preview, which is already assigned. applyTheme resizes it
        // anyway in case no callback fires.
        fontSizeSeekBar.setProgress(Constants.getThemeFontProgress());

        mNestedScrollView = findViewById(R.id.nestedScrollView);

        RecyclerView recyclerView = findViewById(R.id.pattern_recycler_view);

        // Four grid columns, matching the 4 passed to MarginDecoration.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new MarginDecoration(4, 8, true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new PatternAdapter(getApplicationContext(), allPatterns, this);
        recyclerView.setAdapter(mAdapter);

        HomeActivity.logFBEvent(8008, "color_and_style");

        // Only this call passes true, so only this font lands on the ruled-line switch.
        applyDownloadableFont(R.font.ubuntu_light, true);

        applyTheme();
    }

    @Override
    protected void onResume() {
        // Cleared before the base class's onResume runs, so that call sees it as false.
        isAppLocked = false;
        super.onResume();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Constants.setThemeFontProgress(progress);
        changeFontSize();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The new Handler is created on the calling thread, the UI thread here, so the callback runs
     * there. Retrieval failures are ignored; a missing resource is only logged.
     */
    private void applyDownloadableFont(final int id, final boolean applyFont) {

        ResourcesCompat.FontCallback cb = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(@NonNull Typeface typeface) {
                if (applyFont)
                    showLinedTextSwitch.setTypeface(typeface, Typeface.NORMAL);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        };
        try {
            ResourcesCompat.getFont(this, id, cb, new Handler());
        } catch (Resources.NotFoundException e) {
            HomeActivity.logFBEvent(7681, "font_not_found_color_acti_adfont");
        }
    }

    private void changeFont() {

        // When no current font is returned, nothing changes and the preview keeps its typeface.
        FontUtils.SingleRow customFont = FontUtils.getCurrentFont(this);
        if (customFont != null) {
            try {
                // A null handler makes ResourcesCompat deliver the callback on the UI thread.
                ResourcesCompat.getFont(this, customFont.font, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrieved(@NonNull Typeface typeface) {
                        ColorStyleActivity.this.diaryMessagePreview.setTypeface(typeface);
                    }

                    @Override
                    public void onFontRetrievalFailed(int i) {
                    }
                }, null);
            } catch (Resources.NotFoundException e) {
                HomeActivity.logFBEvent(7621, "font_not_found_changeFont");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ids that are not listed fall through without any action.
        switch (v.getId()) {
            case R.id.theme_picker:
                openThemePicker(THEME_TYPE.APP_BACKGROUND);
                break;

            case R.id.textColorPicker:
                openThemePicker(THEME_TYPE.APP_TEXT);
                break;

            case R.id.textFontPicker:
                openFontPicker();
                break;

            case R.id.fontIncrease:
                fontIncrease();
                break;

            case R.id.fontDecrease:
                fontDecrease();
                break;
        }
    }

    // Background color comes from the clicked view's tag
    public void onColorClick(View view) {
        // A view with no tag passes null, which onColorPicked ignores.
        onColorPicked(view.getTag() != null ? view.getTag().toString() : null, THEME_TYPE.APP_BACKGROUND);
    }

    private void fontIncrease() {
        // ProgressBar clamps to its range, so at the maximum nothing changes and no progress
        // callback fires.
        fontSizeSeekBar.incrementProgressBy(1);
    }

    private void fontDecrease() {
        fontSizeSeekBar.incrementProgressBy(-1);
    }

    private void changeFontSize() {
        // setTextSize(float) takes scaled pixels.
        diaryMessagePreview.setTextSize(Constants.getThemeFontSize());
    }

    private void openThemePicker(final THEME_TYPE themeType) {

        ColorPickerDialogBuilder
                .with(this)
                .setTitle(getString(R.string.choose_color))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(getString(R.string.okay), (dialog, selectedColor, allColors) -> {
                    // toHexString drops leading zeros, so an opaque colour gives eight digits,
                    // e.g. 0xFF3366CC gives "ff3366cc" and then "#ff3366cc". Short results such as
                    // 0, which gives "0", are skipped; strings parseColor rejects are logged in
                    // onColorPicked.
                    String colorCode = Integer.toHexString(selectedColor);
                    if (colorCode.length() > 3)
                        onColorPicked("#" + Integer.toHexString(selectedColor), themeType);
                })
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                })
                .build()
                .show();
    }

    private void openFontPicker() {

        // The dialog is created before the touch listener is added so the listener can dismiss it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.font_list, null);

        RecyclerView fontRecyclerView = v.findViewById(R.id.fontRecyclerView);
        fontRecyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        fontRecyclerView.setLayoutManager(linearLayoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(100);
        fontRecyclerView.setItemAnimator(itemAnimator);

        CustomFontAdapter fontAdapter = new CustomFontAdapter(this, allFonts);

        MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL, 16);
        fontRecyclerView.addItemDecoration(dividerItemDecoration);

        fontRecyclerView.setAdapter(fontAdapter);

        builder.setView(v);
        final AlertDialog dialog = builder.create();

        fontRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, fontRecyclerView, new RecycleViewClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The font name is stored first because changeFont reads the choice back through
                // FontUtils.getCurrentFont.
                String fontName = allFonts.get(position).fontName;
                Constants.setThemeFont(fontName);
                changeFont();
                dialog.dismiss();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        dialog.show();
    }

    /**
     * Keeps the list it is given rather than its own copy, so positions match allFonts in
     * openFontPicker.
     */
    static class CustomFontAdapter extends RecyclerView.Adapter<CustomFontAdapter.MyViewHolder> {
        private final Context context;
        private ArrayList<FontUtils.SingleRow> fontList;

        CustomFontAdapter(Context context, ArrayList<FontUtils.SingleRow> singleRows) {
            this.context = context;
            this.fontList = singleRows;
        }

        static class MyViewHolder extends RecyclerView.ViewHolder {
            TextView fontItem;

            MyViewHolder(View view) {
                super(view);
                fontItem = view.findViewById(R.id.spinnerItem);
            }
        }

        @Override
        public int getItemCount() {
            return fontList.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // Colour, size and padding are set on every bind, so recycled rows never keep another
            // row's styling.
            FontUtils.SingleRow item = fontList.get(position);
            holder.fontItem.setText(item.fontNameDisplay);
            holder.fontItem.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.fontItem.setTextSize(18);
            holder.fontItem.setPadding(40, 24, 40, 24);

            try {
                // The typeface arrives asynchronously and is set on the captured TextView.
                setFontAsync(item.font, holder.fontItem);
            } catch (Resources.NotFoundException e) {
                HomeActivity.logFBEvent(7601, "font_not_found_color_onbind");
            }

            animate(holder);
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent, false);
            return new MyViewHolder(itemView);
        }

        private void setFontAsync(@FontRes int id, final TextView view) {

            ResourcesCompat.FontCallback cb = new ResourcesCompat.FontCallback() {

                @Override
                public void onFontRetrieved(@NonNull Typeface typeface) {
                    view.setTypeface(typeface);
                }

                @Override
                public void onFontRetrievalFailed(int reason) {
                }
            };
            // A null handler delivers the callback on the UI thread.
            ResourcesCompat.getFont(context, id, cb, null);
        }

        /**
         * Each bind attaches the fall-down animation, so rows animate as they are bound.
         */
        private void animate(RecyclerView.ViewHolder holder) {
            Animation fallDownAnimation = AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down);
            holder.itemView.setAnimation(fallDownAnimation);
        }
    }

    /**
     * Chooses which Constants value onColorPicked writes.
     */
    enum THEME_TYPE {
        APP_BACKGROUND, APP_TEXT
    }

    /**
     * Null input returns at once. A string Color.parseColor rejects is logged with its text and
     * dropped, so Constants is never given an unparsed value.
     */
    private void onColorPicked(final String selectedColor, final THEME_TYPE themeType) {
        if (selectedColor == null)
            return;

        int color;
        try {
            color = Color.parseColor(selectedColor);
        } catch (IllegalArgumentException e) {
            HomeActivity.logFBEvent(3452, "onColorPicked_parseColor_" + selectedColor);
            return;
        }

        if (themeType == THEME_TYPE.APP_BACKGROUND) {
            // A background choice stores both the colour and a darker variant, used for the
            // toolbar and preview fill.
            int darkVariant = ColorUtils.darkenColor(color);
            Constants.setThemePrimaryColor(color);
            Constants.setThemePrimaryDarkColor(darkVariant);
        } else {
            Constants.setThemeTextColor(color);
        }

        applyTheme();
        // Pattern rows are rebound after any colour change.
        mAdapter.notifyDataSetChanged();
    }

    private void applyPattern(Pattern pattern) {

        // Null is ignored, so the scroll view keeps its current background.
        if (pattern == null)
            return;

        Drawable d = PatternUtils.getPatternDrawable(this, pattern);
        mNestedScrollView.setBackground(d);
    }

    @Override
    public void OnPatternSelected(int position) {
        Pattern pattern = allPatterns.get(position);
        // Choosing the stored pattern again returns early: no redraw, no adapter refresh, no log
        // event.
        if (pattern.getPatternName().equals(Constants.getThemePattern()))
            return;

        // The drawable is applied before the name is stored, and the adapter refreshes after
        // storing so rows see the new selection.
        applyPattern(pattern);

        Constants.setThemePattern(pattern.getPatternName());
        mAdapter.notifyDataSetChanged();
        HomeActivity.logFBEvent(7691, "pattern_" + pattern.getPatternName());
    }

    /**
     * Called after every colour change and once at the end of onCreate; repaints from Constants
     * only, so it can run repeatedly.
     */
    private void applyTheme() {

        // The status and navigation bars take the primary colour, while the toolbar and preview
        // fill take the dark variant.
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());

        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        colorAndStyleRelativeLayout.setBackgroundColor(Constants.getThemePrimaryColor());

        // mutate() gives this view its own drawable state, so recolouring does not spread to other
        // users of the same background resource. Backgrounds that are not GradientDrawable keep
        // their look.
        Drawable messagePreviewDrawable = diaryMessagePreview.getBackground().mutate();
        if (messagePreviewDrawable instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) messagePreviewDrawable;
            shape.setColor(Constants.getThemePrimaryDarkColor());
            shape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        diaryMessagePreview.setTextColor(Constants.getThemeTextColor());

        changeFontSize();
        changeFont();

        Pattern pattern = PatternUtils.getCurrentPattern();
        // With no current pattern, the scroll view keeps whatever background it already has.
        if (pattern != null)
            applyPattern(pattern);
    }

    /**
     * A text view that, when the Constants flag is on, draws light grey ruled lines under its
     * text.
     */
    public static class LinedTextView extends AppCompatTextView {

        private Rect mRect;
        private Paint mPaint;

        public LinedTextView(Context context) {
            super(context);
            init();
        }

        public LinedTextView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public LinedTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Rect and Paint are built once here so onDraw allocates nothing on each frame.
         */
        private void init() {
            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(Color.LTGRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            boolean showLine = Constants.getShowLineForTextArea();
            if (showLine) {
                // Draw lines to fill the view, or one per text line if there are more
                int count = this.getHeight() / this.getLineHeight();
                if (this.getLineCount() > count)
                    count = this.getLineCount();

                final Rect r = mRect;
                final Paint paint = mPaint;

                // Returns the first line's baseline and fills r with its bounds; r.left and
                // r.right give the horizontal extent of every line.
                int baseline = this.getLineBounds(0, r);

                for (int i = 0; i < count; i++) {
                    // Each rule sits one pixel below a baseline, and later rules step down by one
                    // line height.
                    canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
                    baseline += this.getLineHeight();
                }
            }
            // The lines are drawn first so the text paints over them.
            super.onDraw(canvas);
        }
    }
}
