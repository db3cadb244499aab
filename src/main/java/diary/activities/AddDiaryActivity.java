/*
 * Lets the user create, edit, delete and share a single diary entry kept in an ObjectBox store.
 * onCreate reads an optional entry id, a search flag and search text from the launching intent,
 * loads the matching Diary, then builds the views in prepareViews before filling them from that
 * entry. The save button, a non-empty back press and onStop all go through trySavingDiary, which
 * writes the entry, hands tags and category to the tag/category helper and sends a local
 * broadcast. The delete dialog removes the entry and its links. Two shared flags,
 * diaryAlreadySaved and diaryAlreadyDeleted, make sure that once either has happened no later path
 * writes the entry again. The nested LinedEditText is an edit field that can draw ruled lines
 * under its text.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.fragments.HomeFragment;
import diary.modal.Category;
import diary.modal.CategoryHelper;
import diary.modal.Diary;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.modal.Diary_;
import diary.modal.Tag;
import diary.modal.TagHelper;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.AdManager;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.RateShareHelper;
import diary.plus.plus.RemoteConfig;
import diary.utils.FontUtils;
import diary.utils.KeyboardUtils;
import diary.utils.TextUtils;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import org.joda.time.LocalDate;

/**
 * Receives the picked date through onDateSet and finishes itself in onAdClosed; the remaining
 * callbacks are the activity lifecycle, which drives the automatic save in onStop.
 */
public class AddDiaryActivity extends MyBaseActivity implements DatePickerDialog.OnDateSetListener, AdManager.AdMobCallback {
    private static final String TAG = "AddDiaryActivity";

    /**
     * Set by saveDiary and by a back press on an empty form, and never cleared, so saveDiary runs
     * at most once for each instance of this screen.
     */
    AtomicBoolean diaryAlreadySaved = new AtomicBoolean(false);
    /**
     * Set only by deleteCurrentDiary; trySavingDiary and onStop both check it, so leaving the
     * screen after a delete does not write the deleted entry back.
     */
    AtomicBoolean diaryAlreadyDeleted = new AtomicBoolean(false);
    /**
     * Index 0 to 4 into moodImageButtons, so 0 is the veryHappyMood button; it is stored as the
     * entry's dMood.
     */
    int currentMood = 0;
    /**
     * Toggled between 0 and 1 by the star button and stored in dExtraInt2; the star shows as
     * selected only when the value is exactly 1.
     */
    int currentDiaryFavorite = 0;
    /**
     * Null for a new entry. onDateSet also sets it to null, which turns the next save into an
     * insert instead of an update.
     */
    Diary currentDiary;
    Box<Diary> diaryBox;
    BoxStore boxStore;
    /**
     * Holds the entry's date. Its millisecond value is what saveDiary stores, and updateDateLabel
     * formats it.
     */
    Calendar myCalendar = Calendar.getInstance();
    TextView diaryDate;
    TextInputEditText diaryTitle;
    EditText diaryMessage;
    View diaryMessageColor;
    TextInputLayout diaryTitleLayout;
    ImageButton saveDiary;
    ImageButton addDiaryDelete, addDiaryFavorite, addDiaryShare;
    SweetAlertDialog sweetAlertDialog;
    ImageButton veryHappyMood, happyMood, okayMood, sadMood, verySadMood;
    private RemoteConfig remoteConfig;
    private FrameLayout adContainerView;
    private NestedScrollView moodIconsScrollView;
    private ImageButton keyBoardHide;
    private RelativeLayout addDiaryRL;
    /**
     * When true, updateViews highlights userEntered inside the loaded title and message instead of
     * setting them as plain text.
     */
    private boolean fromSearch;
    private String userEntered;
    /**
     * The array order must match the mood values passed by the click listeners, because updateMood
     * selects the button whose index equals the mood.
     */
    ImageButton[] moodImageButtons;

    // Tags and Category components
    TextInputLayout tagInputLayout;
    android.widget.AutoCompleteTextView tagInput;
    ChipGroup tagChipGroup;
    TextInputLayout categorySelectorLayout;
    android.widget.AutoCompleteTextView categorySpinner;
    /**
     * Stays null when a view is missing or setup throws, and every use checks for null, so the
     * screen still saves entries without tags.
     */
    AddDiaryTagCategoryHelper tagCategoryHelper;
    /**
     * Stops a second tap on the date label from showing the shared picker while it is already
     * open; the picker's cancel and dismiss listeners clear it.
     */
    private boolean dpdShown;

    @Override
    public void onAdClosed() {
        // Marks the app active again before finishing, so the base activity's state reflects a
        // return from the ad rather than from leaving the app.
        isAppActive = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        // Process any remaining tag input before saving
        if (tagCategoryHelper != null) {
            // Any tag text still in the input is turned into a tag first, so it is included in the
            // save below.
            tagCategoryHelper.processRemainingTagInput();
        }

        // Text that is only whitespace counts as empty here, so the user can leave without a save
        // or a validation error. Marking it saved keeps onStop from saving it after all.
        if (diaryTitle.getText().toString().trim().length() == 0 && diaryMessage.getText().toString().trim().length() == 0) {
            diaryAlreadySaved.set(true);
            super.onBackPressed();
        } else {
            // The activity only leaves when trySavingDiary returns true. A title of "" with a
            // message keeps the user here with the title error shown, and after a save or delete
            // the call also returns false.
            boolean proceed = trySavingDiary(false);
            if (proceed) super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_diary);

        // Names this screen for the base activity, which keeps it in activityName.
        activityName = TAG;

        Toolbar myToolbar = findViewById(R.id.addDiaryToolbar);
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) myToolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of letting it scroll off with
        // the content.
        toolbarLayoutParams.setScrollFlags(0);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());


        remoteConfig = RemoteConfig.getInstance();
        adContainerView = findViewById(R.id.addDiaryAdViewContainer);
        addDiaryRL = findViewById(R.id.addDiaryRL);

        // Interstitial ads are disabled
        if (!Constants.isPremiumUser() && RemoteConfig.getInstance().isInterstitialSaveEnabled()) {
        }

        // FROM_SEARCH and USER_ENTERED are only read by updateViews, to highlight the search text.
        fromSearch = getIntent().getBooleanExtra("FROM_SEARCH", false);
        userEntered = getIntent().getStringExtra("USER_ENTERED");
        // -1000 is the "no id" default; any other value means an existing entry is being edited.
        long diaryID = getIntent().getLongExtra(HomeFragment.EDITING_DIARY_ID, -1000);

        boxStore = ((MyApp) getApplication()).getBoxStore();
        diaryBox = boxStore.boxFor(Diary.class);
        if (diaryID != -1000) {
            // The id must belong to a stored entry. An empty query result would make get(0) throw
            // an IndexOutOfBoundsException.
            currentDiary = diaryBox.query().equal(Diary_.boxid, diaryID).build().find().get(0);
        }

        // prepareViews must run first, because updateMood walks moodImageButtons and updateViews
        // writes into views that prepareViews looks up; called earlier, both would hit null
        // fields.
        prepareViews();
        updateMood(currentMood);

        if (currentDiary != null) {
            updateViews();
        } else {
            // A new entry starts at today's date with the time cut to the start of the day, since
            // Joda's LocalDate has no time part and toDate gives local midnight.
            LocalDate today = LocalDate.fromDateFields(new Date());
            myCalendar.setTime(today.toDate());
            updateDateLabel();
        }

        LinearLayout contentLayout = findViewById(R.id.addDiary_content);
        contentLayout.setBackgroundColor(Constants.getThemePrimaryColor());
        // post runs loadBanner later from the view's message queue, after the container is
        // attached, rather than during onCreate.
        adContainerView.post(this::loadBanner);

        moodIconsScrollView = findViewById(R.id.moodIconsScrollView);

        keyBoardHide = findViewById(R.id.keyBoardHide);
        // mutate gives this view its own copy of the background, so recoloring it does not change
        // other views that share the same drawable resource.
        Drawable drawable = keyBoardHide.getBackground().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            gradientDrawable.setStroke(8, Constants.getThemePrimaryColor());
        }
        // While the soft keyboard is open the mood row is hidden and the hide-keyboard button is
        // shown in its place; closing the keyboard swaps them back.
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            if (isOpen) {
                keyBoardHide.setVisibility(View.VISIBLE);
                moodIconsScrollView.setVisibility(View.GONE);
            } else {
                keyBoardHide.setVisibility(View.GONE);
                moodIconsScrollView.setVisibility(View.VISIBLE);
            }
        });
        keyBoardHide.setOnClickListener(v -> KeyboardUtils.hideKeyboard(AddDiaryActivity.this));
        applyPattern();
    }

    /**
     * Leaves the layout's own background in place when no pattern is chosen.
     */
    private void applyPattern() {
        Pattern currentPattern = PatternUtils.getCurrentPattern();
        if (currentPattern != null) {
            Drawable drawable = PatternUtils.getPatternDrawable(this, currentPattern);
            addDiaryRL.setBackground(drawable);
        }
    }

    private void loadBanner() {
        // Banner ads are disabled
        if (!Constants.isPremiumUser() && !remoteConfig.isBannerAddDiaryEnabled()) {
        }
    }

    @Override
    protected void onStop() {
        // Covers leaving the screen any way other than save or back, for example switching apps,
        // by saving automatically.
        Log.d(TAG, "onStop: already Saved? " + diaryAlreadySaved.get() + " already deleted? " + diaryAlreadyDeleted.get());
        if (!diaryAlreadySaved.get() && !diaryAlreadyDeleted.get()) {
            // The true argument is only used for logging. A successful save finishes the activity,
            // since diaryAlreadySaved would block every later save from this screen anyway.
            boolean proceed = trySavingDiary(true);
            if (proceed) AddDiaryActivity.this.finish();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a delete or progress dialog that is still showing, so its window does not
        // outlive the activity.
        if (sweetAlertDialog != null) {
            sweetAlertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up the views, tints their backgrounds and text with the theme, loads the chosen font
     * and wires every listener, ending with the tag and category setup.
     */
    private void prepareViews() {
        RelativeLayout relativeLayout = findViewById(R.id.addDiaryDateRL);
        Drawable drawable = relativeLayout.getBackground().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        diaryTitleLayout = findViewById(R.id.addDiaryTitleLayout);
        drawable = diaryTitleLayout.getBackground().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        saveDiary = findViewById(R.id.addDiarySave);
        diaryDate = findViewById(R.id.addDiaryDate);
        diaryTitle = findViewById(R.id.addDiaryTitle);
        diaryMessage = findViewById(R.id.addDiaryMessage);
        diaryMessageColor = findViewById(R.id.addDiaryMessageColor);

        drawable = diaryTitle.getBackground().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        drawable = diaryMessage.getBackground().mutate();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
            gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        // May be null, in which case the default typeface stays on the date, title and message.
        FontUtils.SingleRow currentFont = FontUtils.getCurrentFont(this);

        diaryDate.setTextColor(Constants.getThemeTextColor());
        diaryDate.setTextSize(Constants.getThemeFontSize());

        diaryTitleLayout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        diaryTitleLayout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        diaryTitle.setTextColor(Constants.getThemeTextColor());
        diaryTitle.setTextSize(Constants.getThemeFontSize());

        diaryMessage.setHintTextColor(Constants.getThemeTextColor());
        diaryMessage.setTextColor(Constants.getThemeTextColor());
        diaryMessage.setTextSize(Constants.getThemeFontSize());

        if (currentFont != null) {
            try {
                // The font arrives through a callback, so the typeface is applied when it is
                // retrieved; a failed retrieval leaves the default font.
                ResourcesCompat.getFont(this, currentFont.font, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrievalFailed(int i) {

                    }

                    @Override
                    public void onFontRetrieved(@NonNull Typeface typeface) {
                        diaryDate.setTypeface(typeface);
                        diaryTitle.setTypeface(typeface);
                        diaryMessage.setTypeface(typeface);
                    }
                }, null);
            } catch (Resources.NotFoundException ex) {
                // A missing font resource is logged as an analytics event instead of crashing the
                // screen.
                HomeActivity.logFBEvent(7641, "font_not_found_add_diary");
            }
        }

        addDiaryDelete = (ImageButton) findViewById(R.id.addDiaryDelete);
        addDiaryFavorite = (ImageButton) findViewById(R.id.addDiaryFavorite);
        addDiaryShare = (ImageButton) findViewById(R.id.addDiaryShare);

        addDiaryFavorite.setOnClickListener(v -> updateFavorite());
        addDiaryShare.setOnClickListener(v -> shareCurrentEntry());

        veryHappyMood = (ImageButton) findViewById(R.id.veryHappyMood);
        happyMood = (ImageButton) findViewById(R.id.happyMood);
        okayMood = (ImageButton) findViewById(R.id.okayMood);
        sadMood = (ImageButton) findViewById(R.id.sadMood);
        verySadMood = (ImageButton) findViewById(R.id.verySadMood);

        // Each button passes its own index in moodImageButtons as the mood value.
        veryHappyMood.setOnClickListener(view -> updateMood(0));
        happyMood.setOnClickListener(view -> updateMood(1));
        okayMood.setOnClickListener(view -> updateMood(2));
        sadMood.setOnClickListener(view -> updateMood(3));
        verySadMood.setOnClickListener(view -> updateMood(4));
        moodImageButtons = new ImageButton[]{veryHappyMood, happyMood, okayMood, sadMood, verySadMood};

        // Asks for confirmation and then shows a progress state, followed by success or error. In
        // both outcomes tapping OK closes the screen.
        addDiaryDelete.setOnClickListener(view -> {

            HomeActivity.logFBEvent(1007, "delete_diary");

            sweetAlertDialog = new SweetAlertDialog(AddDiaryActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.are_you_sure))
                    .setContentText(getString(R.string.wont_be_able_to_recover))
                    .setConfirmText(getString(R.string.yes_delete_it))
                    .setCancelText(getString(R.string.cancel))
                    .showCancelButton(true)
                    .setConfirmClickListener(sDialog -> {
                        sDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE, Constants.getThemePrimaryDarkColor());

                        // Returns false when no stored entry is loaded, which covers a new entry
                        // and one detached by a date change, so the error state is shown.
                        if (deleteCurrentDiary()) {
                            // success
                            sDialog.setTitleText(getString(R.string.deleted))
                                    .showContentText(false)
                                    .setConfirmText(getString(R.string.okay))
                                    .showCancelButton(false)
                                    .setConfirmClickListener(resultDialog -> {
                                        resultDialog.cancel();
                                        finish();
                                    })
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE, Constants.getThemePrimaryDarkColor());
                        } else {
                            // failure
                            sDialog.setTitleText(getString(R.string.error))
                                    .showContentText(false)
                                    .setConfirmText(getString(R.string.okay))
                                    .showCancelButton(false)
                                    .setConfirmClickListener(resultDialog -> {
                                        resultDialog.cancel();
                                        finish();
                                    })
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE, Constants.getThemePrimaryDarkColor());
                        }
                    })
                    .setCancelClickListener(sDialog -> sDialog.cancel());
            sweetAlertDialog.show();
            // Sets the warning type again after show, this time with the theme color.
            sweetAlertDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE, Constants.getThemePrimaryDarkColor());
        });

        // A single picker instance is created here and reused for every tap on the date label.
        final DatePickerDialog dpd = DatePickerDialog.newInstance(AddDiaryActivity.this);
        dpd.setOnCancelListener(dialog -> dpdShown = false);
        dpd.setOnDismissListener(dialog -> dpdShown = false);
        dpd.setAccentColor(Constants.getThemePrimaryColor());
        dpd.setCancelColor(Constants.getThemePrimaryColor());
        dpd.setOkColor(Constants.getThemePrimaryColor());
        // The picker closes when the activity pauses, and its dismiss listener then resets
        // dpdShown.
        dpd.dismissOnPause(true);
        dpd.setTitle(getString(R.string.choose_a_date));

        dpdShown = false;
        diaryDate.setOnClickListener(view -> {
            if (!dpdShown) {
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
                Log.d(TAG, "prepareViews: shown now");
                dpdShown = true;
            } else {
                Log.d(TAG, "prepareViews: showing)");
            }
        });

        saveDiary.setOnClickListener(view -> {
            HomeActivity.logFBEvent(1008, "save_diary");
            KeyboardUtils.hideKeyboard(AddDiaryActivity.this);
            // Finishes only after a successful save; a failed validation leaves the user on the
            // title with the error shown.
            boolean proceed = trySavingDiary(false);
            if (proceed) AddDiaryActivity.this.finish();
        });

        // Runs on every focus change, gaining or losing, because hasFocus is not checked. Posting
        // delays the request until the view has processed the focus change.
        diaryTitle.setOnFocusChangeListener((v, hasFocus) -> diaryTitle.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(diaryTitle, InputMethodManager.SHOW_IMPLICIT);
            }
        }));

        diaryTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a zero-length title shows the error; a title of spaces counts as valid here
                // and in trySavingDiary.
                if (s.length() < 1) {
                    diaryTitleLayout.setError(getString(R.string.min_1_character));
                } else {
                    diaryTitleLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Initialize tag and category components
        initializeTagCategoryComponents();
    }

    /**
     * Everything sits inside one try, so any failure is only logged: the helper stays null and the
     * rest of the screen works without tags and category.
     */
    private void initializeTagCategoryComponents() {
        try {
            // Find views
            categorySelectorLayout = findViewById(R.id.addDiaryCategoryLayout);
            categorySpinner = findViewById(R.id.addDiaryCategorySpinner);
            tagInputLayout = findViewById(R.id.addDiaryTagLayout);
            tagInput = findViewById(R.id.addDiaryTagInput);
            tagChipGroup = findViewById(R.id.addDiarySelectedTagsGroup);

            // Apply theme colors
            if (categorySelectorLayout != null) {
                Drawable drawable = categorySelectorLayout.getBackground();
                if (drawable != null) {
                    drawable = drawable.mutate();
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
                        gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
                    }
                }
                categorySelectorLayout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
                categorySelectorLayout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
            }
            
            if (tagInputLayout != null) {
                Drawable drawable = tagInputLayout.getBackground();
                if (drawable != null) {
                    drawable = drawable.mutate();
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
                        gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
                    }
                }
                tagInputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
                tagInputLayout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
            }

            // Apply theme colors to spinner
            if (categorySpinner != null) {
                categorySpinner.setBackgroundColor(Constants.getThemePrimaryDarkColor());
                categorySpinner.setTextColor(Constants.getThemeTextColor());
                categorySpinner.setTextSize(Constants.getThemeFontSize());
            }
            
            // Apply theme colors to tag input
            if (tagInput != null) {
                Drawable drawable = tagInput.getBackground();
                if (drawable != null) {
                    drawable = drawable.mutate();
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        gradientDrawable.setColor(Constants.getThemePrimaryDarkColor());
                        gradientDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
                    }
                }
                tagInput.setTextColor(Constants.getThemeTextColor());
                tagInput.setTextSize(Constants.getThemeFontSize());
            }

            // Apply theme font
            FontUtils.SingleRow currentFont = FontUtils.getCurrentFont(this);
            try {
                if (currentFont != null) {
                    // The helper is only created further down in this method, so a callback that
                    // arrives before then skips it and sets only the spinner and input fonts.
                    ResourcesCompat.getFont(this, currentFont.font, new ResourcesCompat.FontCallback() {
                        @Override
                        public void onFontRetrievalFailed(int i) {
                            Log.e(TAG, "Failed to load font for tag/category components");
                        }

                        @Override
                        public void onFontRetrieved(@NonNull Typeface typeface) {
                            if (categorySpinner != null) {
                                categorySpinner.setTypeface(typeface);
                            }
                            if (tagInput != null) {
                                tagInput.setTypeface(typeface);
                            }
                            if (tagCategoryHelper != null) {
                                tagCategoryHelper.setTypeface(typeface);
                            }
                        }
                    }, null);
                } else {
                    Log.d(TAG, "initializeTagCategoryComponents: currentFont is null");
                }
            } catch (Resources.NotFoundException ex) {
                HomeActivity.logFBEvent(7642, "font_not_found_tag_category_components");
            }

            // Initialize tag/category helper
            if (categorySelectorLayout != null && categorySpinner != null && 
                tagInputLayout != null && tagInput != null && tagChipGroup != null) {
                tagCategoryHelper = new AddDiaryTagCategoryHelper(this, categorySpinner, tagInputLayout, tagInput, tagChipGroup);
                // The helper is set up here, before onCreate calls updateViews, which relies on it
                // to load the saved tags.
                tagCategoryHelper.initialize();
                Log.d(TAG, "TagCategoryHelper initialized successfully");
            } else {
                Log.e(TAG, "Failed to initialize TagCategoryHelper - some components are null");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error initializing tag/category components", e);
        }
    }

    /**
     * Stores the mood, shows the matching button at 55dp with its selected image and the other
     * four at 45dp with normal images, then tints the color strip. For moodValue 3 the sad button
     * gets sad_selected and the strip turns win8_orange. A value outside 0 to 4 matches no button,
     * so all five show as unselected and the strip falls back to win8_green.
     */
    private void updateMood(int moodValue) {
        currentMood = moodValue;
        for (int counter = 0; counter < moodImageButtons.length; counter++) {
            ImageButton imageButton = moodImageButtons[counter];
            if (counter == moodValue) {
                imageButton.setMinimumHeight(dpToPx(55));
                imageButton.setMinimumHeight(dpToPx(55));
                imageButton.setMaxHeight(dpToPx(55));
                imageButton.setMaxWidth(dpToPx(55));
                switch (moodValue) {
                    case 1:
                        imageButton.setImageResource(R.drawable.happy_selected);
                        break;

                    case 2:
                        imageButton.setImageResource(R.drawable.okay_selected);
                        break;

                    case 3:
                        imageButton.setImageResource(R.drawable.sad_selected);
                        break;

                    case 4:
                        imageButton.setImageResource(R.drawable.verysad_selected);
                        break;

                    default:
                    case 0:
                        imageButton.setImageResource(R.drawable.veryhappy_selected);
                        break;
                }
            } else {
                imageButton.setMinimumHeight(dpToPx(45));
                imageButton.setMinimumHeight(dpToPx(45));
                imageButton.setMaxHeight(dpToPx(45));
                imageButton.setMaxWidth(dpToPx(45));
                // Each unselected button is given the image for its own position, not for the
                // selected mood.
                switch (counter) {
                    case 1:
                        imageButton.setImageResource(R.drawable.happy);
                        break;

                    case 2:
                        imageButton.setImageResource(R.drawable.okay);
                        break;

                    case 3:
                        imageButton.setImageResource(R.drawable.sad);
                        break;

                    case 4:
                        imageButton.setImageResource(R.drawable.verysad);
                        break;

                    default:
                    case 0:
                        imageButton.setImageResource(R.drawable.veryhappy);
                        break;
                }
            }
        }

        // Colors the strip next to the message by mood, from green for 0 through yellow and orange
        // to red for 4.
        if (diaryMessageColor != null) {
            int color = R.color.win8_green;
            switch (moodValue) {
                case 1:
                    color = R.color.android_green;
                    break;

                case 2:
                    color = R.color.bg_yellow_dark;
                    break;

                case 3:
                    color = R.color.win8_orange;
                    break;

                case 4:
                    color = R.color.red;
                    break;

                default:
                case 0:
                    color = R.color.win8_green;
                    break;
            }
            diaryMessageColor.setBackgroundResource(color);
        }
    }

    /**
     * Scales dp by the screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel. At density 2.75, 55dp gives 151.25 + 0.5 = 151.75, so 151 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    private void updateFavorite() {
        // Any value other than 0 becomes 0, so a stored 2 is switched off rather than on.
        if (currentDiaryFavorite == 0) {
            currentDiaryFavorite = 1;
        } else {
            currentDiaryFavorite = 0;
        }
        updateFavoriteButton(currentDiaryFavorite);
    }

    private void updateFavoriteButton(int currentDiaryFavorite) {
        if (addDiaryFavorite != null) {
            if (currentDiaryFavorite == 1) {
                addDiaryFavorite.setImageResource(R.drawable.ic_star_selected_black_24dp);
            } else {
                addDiaryFavorite.setImageResource(R.drawable.ic_star_unselected_black_24dp);
            }
        }
    }

    private void hideDeleteButton() {
        if (addDiaryDelete != null) {
            addDiaryDelete.setVisibility(View.GONE);
        }
    }

    private void showDeleteButton() {
        if (addDiaryDelete != null) {
            addDiaryDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when it actually saved. It returns false when the entry was already saved
     * or deleted, or when the title is empty. Unlike the back-press check, the title is not
     * trimmed, so "  " passes and is saved.
     */
    private boolean trySavingDiary(boolean onStop) {
        Log.d(TAG, "trySavingDiary:fromOnStop? " + onStop + " diaryAlreadySaved? " + diaryAlreadySaved.get() + " diaryAlreadyDeleted? " + diaryAlreadyDeleted.get());

        if ((!diaryAlreadySaved.get() && !diaryAlreadyDeleted.get())) {
            boolean valid = false;
            String title = diaryTitle.getText().toString();


            if (title.isEmpty()) {
                valid = false;
            } else {
                valid = true;
            }

            if (valid) {
                saveDiary();
                Log.d(TAG, "trySavingDiary: save without adding ad ");
                return true;
            } else {
                // Shows the error and moves focus to the title; returning false keeps the callers
                // from finishing the activity.
                diaryTitleLayout.setError(getString(R.string.min_1_character));
                diaryTitle.requestFocus();
                Log.d(TAG, "trySavingDiary: validation fails ");
                return false;
            }
        } else {
            Log.d(TAG, "trySavingDiary: already saved..");
            return false;
        }
    }

    private void saveDiary() {
        Log.d(TAG, "saveDiary: ");

        // Set before any work is done, so onStop and a second click both find the entry already
        // saved and do not write a second copy.
        diaryAlreadySaved.set(true);

        sweetAlertDialog = new SweetAlertDialog(AddDiaryActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.getProgressHelper().setBarColor(Constants.getThemePrimaryDarkColor());
        sweetAlertDialog.setTitleText(getString(R.string.saving_please_wait));
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();

        String title = diaryTitle.getText().toString();
        String details = diaryMessage.getText().toString();
        long date = myCalendar.getTimeInMillis();
        int mood = currentMood;

        long diaryId = 0;
        if (currentDiary == null) {
            // A new entry is inserted and put returns the id assigned to it; the tag helper needs
            // that id below.
            Diary diary = new Diary(title, details, date, mood, 0, currentDiaryFavorite);
            diaryId = diaryBox.put(diary);
            Log.d(TAG, "saveDiary: added " + diaryId + " " + title + " " + date);
        } else {
            currentDiary.setdDate(date);
            currentDiary.setdTitle(title);
            currentDiary.setdMessage(details);
            currentDiary.setdMood(mood);
            // Edited entries get dExtraInt1 set to 1, while the favorite flag goes in dExtraInt2
            // for both new and edited entries.
            currentDiary.setdExtraInt1(1);
            currentDiary.setdExtraInt2(currentDiaryFavorite);
            diaryBox.put(currentDiary);
            diaryId = currentDiary.getBoxid();
            Log.d(TAG, "saveDiary: updated " + diaryId + " " + title);
        }

        // Process any remaining input and save tags/category
        if (tagCategoryHelper != null) {
            // Pending tag text is flushed here too, which covers the save-button and onStop paths
            // that do not go through onBackPressed.
            tagCategoryHelper.processRemainingTagInput();
        }
        
        if (tagCategoryHelper != null) {
            try {
                // A failure here is only logged; the entry itself has already been written by put
                // and stays saved.
                tagCategoryHelper.saveTags(diaryId);
                Log.d(TAG, "saveDiary: tags and category saved successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error saving tags and category", e);
            }
        }

        sweetAlertDialog.cancel();

        // Tells other parts of the app, through a local broadcast on Constants.EVENT, that an
        // entry was saved.
        Intent intent = new Intent(Constants.EVENT);
        intent.putExtra(Constants.MESSAGE, Constants.MESSAGE_DIARY_SAVED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.d(TAG, "saveDiary: broadcast sent for diary save/update");

    }

    private void shareCurrentEntry() {

        HomeActivity.logFBEvent(1018, "share_diary");

        String title = diaryTitle.getText().toString();
        String details = diaryMessage.getText().toString();
        String dateTime = diaryDate.getText().toString();

        // Sharing needs a non-empty title or message; the date is shared exactly as the label
        // shows it.
        if (!(details.length() > 0 || title.length() > 0)) {
            Toast toast = Toast.makeText(this, getString(R.string.entry_is_empty), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            RateShareHelper.shareDiaryEntry(AddDiaryActivity.this, title, details, dateTime);
        }
    }

    /**
     * Returns true whenever an entry was loaded, whatever diaryBox.remove reports, and false when
     * currentDiary is null.
     */
    private boolean deleteCurrentDiary() {
        if (currentDiary != null) {
            Log.d(TAG, "deleteCurrentDiary:currentDiary " + currentDiary.getdDate() + "/" + currentDiary.getdTitle() + "/" + currentDiary.getdMessage());

            // the entry's tag and category links go with it, and its tags count one use less
            new TagHelper(boxStore.boxFor(Tag.class), boxStore.boxFor(DiaryTag.class)).removeAllTagsFromDiary(currentDiary.getBoxid());
            new CategoryHelper(this, boxStore.boxFor(Category.class), boxStore.boxFor(DiaryCategory.class), diaryBox)
                    .removeCategoryFromDiary(currentDiary.getBoxid());
            boolean result = diaryBox.remove(currentDiary);
            Log.d(TAG, "deleteCurrentDiary:deleted " + result);

            // Blocks the automatic save in onStop, which would otherwise write the deleted entry
            // back as soon as the screen closes.
            diaryAlreadyDeleted.set(true);

            // Sends a local broadcast so other parts of the app can drop the deleted entry.
            Intent intent = new Intent(Constants.EVENT);
            intent.putExtra(Constants.MESSAGE, Constants.MESSAGE_DIARY_DELETED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Log.d(TAG, "deleteCurrentDiary: broadcast sent for diary deletion");

            return true;
        }
        return false;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // Only year, month and day change; the time of day already in myCalendar is kept.
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, monthOfYear);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        updateDateLabel();
        hideDeleteButton();
        // Choosing a date detaches the screen from the loaded entry: the delete button is hidden
        // and the next save inserts a new entry, while the original keeps its old date.
        currentDiary = null;

        Log.d(TAG, "onDateSet");
    }


    private void updateDateLabel() {
        // The label shows the short weekday, a two-digit day, the short month name and a
        // four-digit year, formatted in the first locale of the current configuration.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy", getCurrentLocale());
        diaryDate.setText(simpleDateFormat.format(myCalendar.getTime()));
    }

    Locale getCurrentLocale() {
        Configuration configuration = getResources().getConfiguration();
        // getLocales returns the configuration's locale list in order of preference; index 0 is
        // the primary locale.
        return configuration.getLocales().get(0);
    }

    @Override
    protected void onResume() {
        isAppLocked = false;
        super.onResume();
    }

    /**
     * Expects currentDiary to be non-null; onCreate calls this only for a loaded entry, after
     * prepareViews has created the views and the helper.
     */
    private void updateViews() {

        if (fromSearch) {
            diaryTitle.setText(TextUtils.getHighlightedText(currentDiary.getdTitle(), userEntered));
            diaryMessage.setText(TextUtils.getHighlightedText(currentDiary.getdMessage(), userEntered));
        } else {
            diaryTitle.setText(currentDiary.getdTitle());
            diaryMessage.setText(currentDiary.getdMessage());
        }
        // The stored millisecond date is copied into myCalendar, so saving again without a date
        // change keeps the original time of day.
        myCalendar.setTime(new Date(currentDiary.getdDate()));
        currentMood = currentDiary.getdMood();
        currentDiaryFavorite = currentDiary.getdExtraInt2();
        updateMood(currentMood);
        updateDateLabel();
        showDeleteButton();
        updateFavoriteButton(currentDiaryFavorite);
        
        // Load existing tags and category
        if (tagCategoryHelper != null && currentDiary != null) {
            try {
                tagCategoryHelper.loadExistingData(currentDiary.getBoxid());
                Log.d(TAG, "updateViews: loaded existing tags and category");
            } catch (Exception e) {
                Log.e(TAG, "Error loading existing tags and category", e);
            }
        }
    }

    /**
     * An edit field that, when Constants.getShowLineForTextArea() is on, draws a light gray rule
     * under every text line, like a lined notebook page.
     */
    public static class LinedEditText extends AppCompatEditText {
        private Rect mRect;
        private Paint mPaint;

        public LinedEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public LinedEditText(Context context) {
            super(context);
            init();
        }

        public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * The Rect and Paint are created once here and reused by every onDraw call instead of
         * being allocated on each frame.
         */
        private void init() {

            mRect = new Rect();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(Color.LTGRAY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (Constants.getShowLineForTextArea()) {
                // Enough rules to fill the visible height: a 600 px field with 50 px lines gets
                // 12. If the text has 20 lines, 20 are drawn, so the rules continue under text
                // that scrolls.
                int count = getHeight() / getLineHeight();

                if (getLineCount() > count)
                    count = getLineCount();//for long text with scrolling

                Rect r = mRect;
                Paint paint = mPaint;
                // getLineBounds fills r with the first line's bounds and returns its baseline;
                // each later rule sits one line height lower, 1 px below its baseline.
                int baseline = getLineBounds(0, r);

                for (int i = 0; i < count; i++) {
                    canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
                    baseline += getLineHeight();
                }
            }
            // The rules are drawn before super.onDraw, so the text is painted on top of them.
            super.onDraw(canvas);
        }
    }
}
