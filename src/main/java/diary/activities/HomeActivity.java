/*
 * Runs the app's main tabbed screen: a ViewPager of five fragments driven by a TabLayout with
 * icon-only tabs, coloured from the saved theme and backed by the saved background pattern.
 * onCreate links pager and tabs in both directions. It then runs the first-launch steps: a
 * what's-new dialog, seeding a sample diary entry with tags and a category, and a sneak-peek
 * prompt. Finally it applies the theme and pattern. onResume compares the cached theme colour and
 * pattern with the current settings and reapplies only what changed. The dialogs are posted with a
 * delay on handlers, shown only while the screen is visible, and cancelled in onStop.
 */
package diary.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.activities.pictures.PicturesActivity;
import diary.fragments.GraphFragment;
import diary.fragments.HomeFragment;
import diary.fragments.InfoFragment;
import diary.fragments.SearchFragment;
import diary.fragments.SettingsFragment;
import diary.modal.Action;
import diary.modal.ActionHelper;
import diary.modal.Category;
import diary.modal.CategoryHelper;
import diary.modal.Diary;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.modal.Tag;
import diary.modal.TagHelper;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.RemoteConfig;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.Objects;

import org.joda.time.LocalDate;

public class HomeActivity extends MyBaseActivity {
    public static final String TAG = "diary.plus.plus.jey";
    /**
     * Static, so logFBEvent can reach it without an activity; it stays null until the first
     * HomeActivity.onCreate, and events logged before then are dropped.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    BoxStore boxStore;
    Box<Diary> diaryBox;

    private ViewPager mViewPager;
    private Toolbar toolbar;
    /**
     * Set true in onResume and false in onPause; the delayed dialog runnables check it so a dialog
     * whose delay ends after the user left is built but not shown.
     */
    private boolean isActivityVisible;
    /**
     * Kept only so onStop can cancel the pending what's-new runnable.
     */
    private Handler whatsNewHandler;
    private Handler sneakPeekHandler;
    /**
     * Primary colour that was last applied; onResume compares it with the current setting to
     * detect a theme change made on another screen.
     */
    private int currentTheme;
    /**
     * Pattern that was last applied, compared by reference in onResume to decide whether
     * applyPattern must run again.
     */
    private Pattern currentPattern;

    private FrameLayout adContainerView;
    private RemoteConfig remoteConfig;
    private RelativeLayout mainContentRL;

    private TabLayout tabLayout;
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Draws the chosen pattern behind all pager pages rather than behind the whole window.
     */
    private void applyPattern() {
        Drawable pd = PatternUtils.getPatternDrawable(this, currentPattern);
        mViewPager.setBackground(pd);
    }

    /**
     * Toolbar, content area, status bar and navigation bar get the primary colour, and the tab
     * strip gets the darker variant, so the tabs stand out from the toolbar above them.
     */
    private void applyTheme() {
        toolbar.setBackgroundColor(Constants.getThemePrimaryColor());
        tabLayout.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        mainContentRL.setBackgroundColor(Constants.getThemePrimaryColor());
        int color = Constants.getThemePrimaryColor();
        Window window = this.getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }

    /**
     * Seeds one sample entry tagged with three default tags and filed under the "personal"
     * category. It does nothing if any diary already exists, so a user who already has data gets
     * neither the sample nor the notification prompt.
     */
    private void createDummyDiary() {
        if (diaryBox.count() == 0) {
            // Ask for Notification Permission immediately
            requestNotificationPermissionIfNeeded();

            // Create the dummy Diary object
            Diary dummyDiary = new Diary(getString(R.string.great_day),
                    getString(R.string.start_your_day),
                    new LocalDate().toDate().getTime(),
                    0);

            // Put the diary into the box to get a valid BOX ID
            diaryBox.put(dummyDiary);

            // Get access to other boxes
            Box<Tag> tagBox = boxStore.boxFor(Tag.class);
            Box<DiaryTag> diaryTagBox = boxStore.boxFor(DiaryTag.class);
            Box<Category> categoryBox = boxStore.boxFor(Category.class);
            Box<DiaryCategory> diaryCategoryBox = boxStore.boxFor(DiaryCategory.class);

            TagHelper tagHelper = new TagHelper(tagBox, diaryTagBox);
            CategoryHelper categoryHelper = new CategoryHelper(this, categoryBox, diaryCategoryBox, diaryBox);

            // Create and Associate default Tags
            String[] defaultTagNames = {
                    getString(R.string.tag_reflection),
                    getString(R.string.tag_gratitude),
                    getString(R.string.tag_beginning)
            };

            // createOrGetTag may return null, and that tag is then left unlinked; its name is
            // still written into the comma-joined string below.
            for (String tagName : defaultTagNames) {
                Tag tag = tagHelper.createOrGetTag(tagName);
                if (tag != null) {
                    tagHelper.associateTagWithDiary(dummyDiary.getBoxid(), tag.getBoxId());
                }
            }
            // For example, the tag names "Reflection", "Gratitude" and "Beginning" become
            // "Reflection,Gratitude,Beginning".
            dummyDiary.setdExtraString1(String.join(",", defaultTagNames));

            // Re-put the diary to update its extra string with the tags
            diaryBox.put(dummyDiary);

            // Associate category by its key (the six default categories are seeded first on a
            // fresh install)
            categoryHelper.initializeDefaultCategories();
            // This must come after initializeDefaultCategories, because the lookup is by the
            // "personal" key, and that key exists only once the defaults are seeded.
            categoryHelper.associateCategoryWithDiaryByKey(dummyDiary.getBoxid(), "personal");

            Log.d(TAG, "createDummyDiary: Default diary created with personal category and 3 tags on " + LocalDate.now().toDate().toString());
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for this display; for example, 36 dp at
     * density 2.0 gives 72 px, rounded to the nearest integer.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Back on any tab other than Home returns to the Home tab instead of leaving. On Home it may
     * open the rate-me screen instead of exiting. Otherwise the base class handles it and adds the
     * slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() != 0) {
            try {
                mViewPager.setCurrentItem(0, true);
            } catch (Exception e) {
                super.onBackPressed();
            }
        } else if (Constants.canShowRateMe()) {
            showRateMe();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityName = "HomeActivity";
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The permission result needs no handling
        requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                });

        remoteConfig = RemoteConfig.getInstance();
        adContainerView = findViewById(R.id.ad_view_container);
        mainContentRL = findViewById(R.id.main_content);

        boxStore = ((MyApp) getApplication()).getBoxStore();
        diaryBox = boxStore.boxFor(Diary.class);
        // Cached before applyTheme runs, so the first onResume sees no difference and does not
        // apply the theme twice.
        currentTheme = Constants.getThemePrimaryColor();

        toolbar = findViewById(R.id.toolbar);
        // A scroll flag of 0 keeps the toolbar pinned instead of letting it scroll away with the
        // page content.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        setSupportActionBar(toolbar);
        currentPattern = PatternUtils.getCurrentPattern();

        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        // With five pages, a limit of 4 keeps every fragment alive whichever tab is current, so
        // switching tabs never recreates one.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        // The icon order must match the adapter positions 0 to 4. The layout's tab count must not
        // exceed five, or indexing this array throws.
        int[] tabIcons = {
                R.drawable.ic_home_black_24dp,
                R.drawable.ic_insert_chart_black_24dp,
                R.drawable.ic_search_black_24dp,
                R.drawable.ic_settings_black_24dp,
                R.drawable.ic_info_black_24dp
        };

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            AppCompatImageView imageView = new AppCompatImageView(this);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageResource(tabIcons[i]);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A 36 dp icon with 16 dp margins above and below makes each tab 68 dp tall.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36));
            layoutParams.topMargin = dpToPx(16);
            layoutParams.bottomMargin = dpToPx(16);
            layoutParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(layoutParams);
            tabLayout.getTabAt(i).setCustomView(imageView);
        }

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        // This listener and the tab listener added below keep the two views in sync: a swipe moves
        // the tab indicator, and a tab tap moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        ViewPager.OnPageChangeListener onPageChangeListener =
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(
                            int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // The what's-new flag is cleared right away, so the message counts as shown even if its
        // delayed dialog is dropped because the screen was not visible.
        if (diaryBox.count() >= 0 && Constants.showWhatsNew()) {
            showWhatsNewMessage();
            Constants.setShowWhatsNew();
        }

        // The flag is set even when createDummyDiary found existing diaries and created nothing,
        // so the check runs only until it is first reached.
        if (!Constants.showedDummyDiary()) {
            createDummyDiary();
            Constants.shownDummyDiary();
        }

        Box<Action> actionBox = boxStore.boxFor(Action.class);
        ActionHelper actionHelper = new ActionHelper(actionBox);
        // The prompt needs both the user setting and stored sneak-peek pictures to be present.
        if (Constants.notifyOfflineSneakPeek()) {
            if (actionHelper.IsOfflineSneakPeekPicsAvailable()) {
                showSneakPeekMessage();
            }
        }

        // Counted on every onCreate, including when the activity is recreated after a
        // configuration change.
        Constants.increaseLaunchCount();
        applyTheme();
        applyPattern();
        // Posting defers the banner call until after onCreate returns and the container is
        // attached.
        adContainerView.post(this::loadBanner);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        isActivityVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isAppLocked = false;
        isActivityVisible = true;
        super.onResume();
        Log.d(TAG, "onResume: " + currentTheme + " " + Constants.getThemePrimaryColor());
        // Themes are compared by their primary colour as an int, so a theme change that keeps the
        // same primary colour is not reapplied here.
        if (currentTheme != Constants.getThemePrimaryColor()) {
            currentTheme = Constants.getThemePrimaryColor();
            Log.d(TAG, "onResume: applyTheme");
            applyTheme();
        }

        if (currentPattern != PatternUtils.getCurrentPattern()) {
            currentPattern = PatternUtils.getCurrentPattern();
            applyPattern();
        }
    }

    @Override
    protected void onStop() {
        // A null token removes every pending runnable on each handler. The dialogs are posted only
        // from onCreate, so after a stop and restart they do not return.
        super.onStop();
        if (whatsNewHandler != null)
            whatsNewHandler.removeCallbacksAndMessages(null);
        if (sneakPeekHandler != null)
            sneakPeekHandler.removeCallbacksAndMessages(null);
    }

    private void loadBanner() {
        if (!Constants.isPremiumUser() && !remoteConfig.isBannerMainEnabled()) {
        }
    }

    private void showRateMe() {
        startActivity(new Intent(this, RateMeActivity.class));
    }

    /**
     * Maps pager positions 0 to 4 to Home, Graph, Search, Settings and Info, matching the tabIcons
     * order. Any other position falls back to Home.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new GraphFragment();
                case 2:
                    return new SearchFragment();
                case 3:
                    return new SettingsFragment();
                case 4:
                    return new InfoFragment();
                default:
                    return new HomeFragment();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }

    /**
     * Logs an analytics event named by type, with id and type passed as the item id and item name
     * parameters.
     */
    public static void logFBEvent(int id, String type) {
        Bundle params = new Bundle();
        params.putInt(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, type);
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.logEvent(type, params);
    }

    /**
     * The launcher this uses is registered in onCreate before createDummyDiary can call this
     * method, as the activity result API requires registration before the activity starts.
     */
    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS permission is only required for Android 13 (TIRAMISU) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted, ask the user
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private void showWhatsNewMessage() {
        String msg = getString(R.string.theme) + " - " + getString(R.string.theme_new_feature);
        // A Handler created with no looper binds to the current thread, which here is the main
        // thread, so the runnable can build and show dialogs.
        whatsNewHandler = new Handler();
        Runnable runnable = () -> {
            SweetAlertDialog didYouKnowDialog =
                    new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.whatsnewtitle))
                            .setContentText(msg)
                            .setConfirmText(getString(R.string.trynow))
                            .showCancelButton(false)
                            .setConfirmClickListener(
                                    sDialog -> {
                                        sDialog.cancel();
                                        startActivity(new Intent(HomeActivity.this, ColorStyleActivity.class));
                                    });
            if (isActivityVisible) {
                didYouKnowDialog.show();
                // Called after show so the dialog keeps its success type but takes the theme's
                // current dark colour.
                didYouKnowDialog.changeAlertType(
                        SweetAlertDialog.SUCCESS_TYPE,
                        Constants.getThemePrimaryDarkColor());
            }
        };
        // The dialog appears 2000 ms after onCreate, unless onStop cancels it first.
        whatsNewHandler.postDelayed(runnable, 2000);
    }

    private void showSneakPeekMessage() {
        sneakPeekHandler = new Handler();
        Runnable runnable = () -> {
            SweetAlertDialog didYouKnowDialog =
                    new SweetAlertDialog(HomeActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(HtmlCompat.fromHtml(getString(R.string.sneak_peek), HtmlCompat.FROM_HTML_MODE_LEGACY).toString())
                            .setContentText(getString(R.string.unauth_access_msg))
                            .setConfirmText(getString(R.string.see_now))
                            .setCancelText(getString(R.string.not_now))
                            .showCancelButton(true)
                            .setConfirmClickListener(
                                    sDialog -> {
                                        sDialog.cancel();
                                        startActivity(new Intent(HomeActivity.this, PicturesActivity.class));
                                    })
                            .setCancelClickListener(
                                    sDialog -> sDialog.cancel());

            // If the screen was not visible, the dialog is built and then discarded; it is not
            // retried later.
            if (isActivityVisible) {
                didYouKnowDialog.show();
                didYouKnowDialog.changeAlertType(
                        SweetAlertDialog.WARNING_TYPE,
                        Constants.getThemePrimaryDarkColor());
            }
        };
        sneakPeekHandler.postDelayed(runnable, 2000);
    }
}
