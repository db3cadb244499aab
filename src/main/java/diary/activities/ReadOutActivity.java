/*
 * Reads diary entries aloud, one after another, with the platform text-to-speech engine. Entries
 * come from a user-chosen day range and can be limited to favourites. In onCreate the play/stop
 * button is tinted and set to its stopped pose, and then an engine data check is launched. A
 * passing result builds the language map and creates the engine, and a successful init wires the
 * play, previous and next clicks, the audio wave and the language spinner. Playback is a chain:
 * each finished utterance advances currentDiaryIndex and calls speak again on the UI thread until
 * getCurrentDiaryToRead runs out of entries.
 */
package diary.activities;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.fragments.CustomSpinnerAdapter;
import diary.modal.Diary;
import diary.modal.Diary_;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReadOutActivity extends MyBaseActivity {
    private static final String TAG = "ReadOutActivity";
    private static final int CHECK_CODE = 1001;

    TextView startDateView, endDateView;
    private RelativeLayout readoutRelativeLayout;
    private LinearLayout readoutLinearLayout;
    private TextToSpeech textToSpeech;
    private Box<Diary> diaryBox;
    private Calendar endDate, startDate;
    /**
     * Stays null until both dates have been picked, because only calculateDiaryEntries fills it,
     * and only when startDate and endDate are both set.
     */
    private Diary[] diaryArray;
    /**
     * Index of the entry being read or to be read next. Every rebuild of diaryArray resets it to
     * 0, and so does reaching the end of playback.
     */
    private int currentDiaryIndex = 0;
    private LottieAnimationView audioWave, playStopBtn, nextBtn, prevBtn;
    private boolean favOnly;
    private TextView readOutInfo, featureInfo;
    private Toolbar myToolbar;
    /**
     * Tracks whether ttsSettingsLL is expanded; showHideTTSSettings flips it together with the
     * panel visibility and the arrow icon.
     */
    private boolean ttsSettingsShown;
    private LinearLayout ttsSettingsLL;
    private AppCompatImageButton showHideTTSSettings;
    private SeekBar speechRateSeekBar;
    private float currentSpeechRate;
    private Spinner spinner;
    /**
     * Keyed by each locale's display name written in that locale's own language, which is also the
     * text shown in the spinner.
     */
    private HashMap<String, Locale> availableLanguagesMap;
    /**
     * False until the spinner's first selection callback, which is used to preselect the device
     * locale instead of treating it as a user choice.
     */
    private boolean spinnerInitialized = false;
    /**
     * Null until the user picks from the spinner; chooseLanguage then falls back to the device
     * locale.
     */
    private Locale userSelectedLanguage;
    private LinearLayout ttsPlayButtonsLL;
    private NestedScrollView readoutNestedScrollView;

    /**
     * Entry point for the play button: checks the range and entries, sets the language, installs
     * the utterance listener and starts the first speak. Each early return reverses the button
     * back to its stopped pose.
     */
    private void TrySpeaking() {
        if (startDate == null || endDate == null) {
            updateMessage(TTS_MESSAGE.CHOOSE_DATE_RANGE);
            triggerStopAnimation();
            return;
        }

        // Safe to read here because the null-date check above guarantees calculateDiaryEntries has
        // already built diaryArray.
        if (diaryArray.length < 1) {
            updateMessage(TTS_MESSAGE.NO_DIARY_ENTRY);
            triggerStopAnimation();
            return;
        }

        if (setLanguage()) {
            textToSpeech.setPitch(1.0f);
            textToSpeech.setSpeechRate(currentSpeechRate);
            // The listener is replaced on every play; its callbacks arrive off the UI thread, so
            // every view change is posted with runOnUiThread.
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.i(TAG, "onStart: " + utteranceId);
                    runOnUiThread(() -> {
                        audioWave.playAnimation();
                        if (ttsSettingsShown) showHideTTSSettings();
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.i(TAG, "onDone: " + utteranceId);
                    runOnUiThread(() -> audioWave.pauseAnimation());
                    // Advancing here and calling speak is what moves the reading from one entry to
                    // the next; when the index passes the end, speak shows the done message and
                    // resets.
                    currentDiaryIndex++;
                    runOnUiThread(() -> ReadOutActivity.this.speak());
                }

                // Neither error callback advances the index or calls speak, so the chain stops at
                // a failing entry.
                @Override
                public void onError(String utteranceId) {
                    Log.i(TAG, "onError: " + utteranceId);
                    runOnUiThread(() -> audioWave.pauseAnimation());
                }

                @Override
                public void onError(final String utteranceId, final int errorCode) {
                    Log.i(TAG, "onError: " + utteranceId + " " + errorCode);
                    runOnUiThread(() -> audioWave.pauseAnimation());
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    Log.i(TAG, "onStop: " + utteranceId + " " + interrupted);
                    runOnUiThread(() -> audioWave.pauseAnimation());
                }
            });
            speak();
        }
    }

    /**
     * Applies the current background pattern to the root layout only when one is set; otherwise
     * the layout background is left as is.
     */
    private void applyPattern() {
        Pattern pattern = PatternUtils.getCurrentPattern();
        if (pattern != null) {
            Drawable patternDrawable = PatternUtils.getPatternDrawable(this, pattern);
            readoutRelativeLayout.setBackground(patternDrawable);
        }
    }

    /**
     * Colours the window bars, toolbar and panels from the theme. mutate() gives each view its own
     * drawable state, so recolouring one background does not change other views that share the
     * same resource. Only GradientDrawable backgrounds are recoloured; any other type is left
     * untouched.
     */
    private void applyTheme() {
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        myToolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        readoutLinearLayout.setBackgroundColor(Constants.getThemePrimaryColor());

        Drawable startDateBackground = startDateView.getBackground().mutate();
        if (startDateBackground instanceof GradientDrawable) {
            GradientDrawable sDrawable = (GradientDrawable) startDateBackground;
            sDrawable.setColor(Constants.getThemePrimaryDarkColor());
            sDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        Drawable endDateBackground = endDateView.getBackground().mutate();
        if (endDateBackground instanceof GradientDrawable) {
            GradientDrawable sDrawable = (GradientDrawable) endDateBackground;
            sDrawable.setColor(Constants.getThemePrimaryDarkColor());
            sDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        Drawable readOutInfoBackground = readOutInfo.getBackground().mutate();
        if (readOutInfoBackground instanceof GradientDrawable) {
            GradientDrawable sDrawable = (GradientDrawable) readOutInfoBackground;
            sDrawable.setColor(Constants.getThemePrimaryDarkColor());
            sDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        Drawable featureInfoBackground = featureInfo.getBackground().mutate();
        if (featureInfoBackground instanceof GradientDrawable) {
            GradientDrawable sDrawable = (GradientDrawable) featureInfoBackground;
            sDrawable.setColor(Constants.getThemePrimaryDarkColor());
            sDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        Drawable ttsPlayButtonsBackground = ttsPlayButtonsLL.getBackground().mutate();
        if (ttsPlayButtonsBackground instanceof GradientDrawable) {
            GradientDrawable sDrawable = (GradientDrawable) ttsPlayButtonsBackground;
            sDrawable.setColor(Constants.getThemePrimaryDarkColor());
            sDrawable.setStroke(1, Constants.getThemePrimaryDarkColor());
        }
    }

    /**
     * Rebuilds the list of entries and the count message whenever a date or the favourites switch
     * changes. It does nothing while either date is still unset.
     */
    private void calculateDiaryEntries() {
        if (startDate != null && endDate != null) {

            // The start is midnight of its picked day and the end the last millisecond of its
            // picked day. ObjectBox between() includes both ends, and results are in ascending
            // dDate order.
            QueryBuilder<Diary> diaryQueryBuilder = diaryBox.query()
                    .between(Diary_.dDate, startDate.getTimeInMillis(), endDate.getTimeInMillis())
                    .order(Diary_.dDate);

            // Favourites are the entries whose dExtraInt2 equals 1.
            if (favOnly) {
                diaryQueryBuilder = diaryQueryBuilder.and().equal(Diary_.dExtraInt2, 1L);
            }
            // Results are copied into an array so the previous and next buttons can index into
            // them, and the index restarts at the first entry.
            List<Diary> all = diaryQueryBuilder.build().find();
            diaryArray = all.toArray(new Diary[0]);
            currentDiaryIndex = 0;
            updateMessage(TTS_MESSAGE.N_DIARY_ENTRY);
            Log.i(TAG, "calculateDiaryEntries: " + startDate.getTimeInMillis() + " " + endDate.getTimeInMillis() + " " + all.size());
        }
    }

    /**
     * Asks the installed engine to report its voice data; the answer arrives in onActivityResult
     * under CHECK_CODE.
     */
    private void checkTTS() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        // No activity can answer the check intent, so the read-out feature is hidden instead of
        // started.
        if (checkIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(checkIntent, CHECK_CODE);
            HomeActivity.logFBEvent(4505, "checkTTS_yes_intent_to_handle");
        } else {
            featureUnavailable();
        }
    }

    /**
     * Prefers the spinner choice; if none has been made, the app's current locale is used.
     */
    private Locale chooseLanguage() {

        Locale locale = userSelectedLanguage;

        if (locale == null) {
            locale = Constants.getCurrentLocale(this);
        }

        Log.i(TAG, "chooseLanguage: " + locale.getDisplayName(locale));
        return locale;
    }

    /**
     * Hides the playback controls and the scrollable settings, and shows only the
     * unsupported-device message.
     */
    private void featureUnavailable() {

        ttsPlayButtonsLL.setVisibility(View.GONE);

        readoutNestedScrollView.setVisibility(View.GONE);
        featureInfo.setVisibility(View.VISIBLE);
        featureInfo.setText(getString(R.string.device_does_not_support));
        HomeActivity.logFBEvent(4504, "checkTTS_no_intent_to_handle");
    }

    /**
     * Builds the utterance for the entry at currentDiaryIndex as "<formatted date>. <title>.
     * <message>", cut to the engine's maximum input length. The returned pair holds the entry's
     * dDate as a string, which is used as the utterance id, and the text. It returns null when the
     * index is outside the array, which ends playback.
     */
    @Nullable
    private Pair<String, String> getCurrentDiaryToRead() {

        if (currentDiaryIndex < diaryArray.length && currentDiaryIndex >= 0) {
            Diary diary = diaryArray[currentDiaryIndex];

            Calendar diaryDate = Calendar.getInstance();
            diaryDate.clear();
            diaryDate.setTime(new Date(diary.getdDate()));

            String textToRead = getDateToDisplay(diaryDate) + ". " + diary.getdTitle() + ". " + diary.getdMessage();
            // Text longer than the engine limit is truncated rather than split, so the tail of a
            // long entry is not read.
            int maxSpeechInputLength = TextToSpeech.getMaxSpeechInputLength();
            if (textToRead.length() > maxSpeechInputLength) {
                textToRead = textToRead.substring(0, maxSpeechInputLength);
            }
            Log.i(TAG, "getCurrentDiaryToRead: " + textToRead);
            return new Pair<>(diary.getdDate() + "", textToRead);

        } else {
            Log.i(TAG, "getCurrentDiaryToRead: all done");
            return null;
        }

    }

    /**
     * Formats as an abbreviated weekday, a two-digit day, an abbreviated month name and a
     * four-digit year, using the configuration's first locale. The same string is used for the
     * date buttons and the spoken text.
     */
    private String getDateToDisplay(Calendar pickedDate) {
        SimpleDateFormat diarySDF = new SimpleDateFormat("EEE, dd-MMM-yyyy", getCurrentLocale());
        return diarySDF.format(pickedDate.getTime());
    }

    /**
     * The wave loops until paused; the utterance listener starts it on onStart and pauses it on
     * done, stop or error.
     */
    private void prepareAudioWave() {
        audioWave = (LottieAnimationView) findViewById(R.id.audio_wave);
        audioWave.setRepeatCount(LottieDrawable.INFINITE);
    }

    /**
     * KeyPath "**" matches every layer, so the SRC_ATOP filter paints all shapes of the three
     * button animations white. The final call puts the play/stop button into its stopped pose.
     */
    private void preparePlayStopButtons() {
        playStopBtn = findViewById(R.id.btn_play_stop);
        nextBtn = findViewById(R.id.btn_next);
        prevBtn = findViewById(R.id.btn_prev);

        playStopBtn.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                frameInfo -> new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        nextBtn.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                frameInfo -> new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        prevBtn.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                frameInfo -> new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));

        triggerStopAnimation();
    }

    /**
     * Runs only after the engine initialised successfully, so these buttons do nothing before
     * then.
     */
    private void preparePlayStopButtonsClicks() {

        playStopBtn.setOnClickListener(view -> {
            // Clicks during the 0→0.5 or 0.5→1 progress animation are ignored, so a toggle cannot
            // start before the previous one has finished.
            if (playStopBtn.isAnimating()) return;

            if (textToSpeech.isSpeaking()) {
                triggerStopAnimation();
                textToSpeech.stop();
            } else {
                triggerPlayAnimation();
                TrySpeaking();
                HomeActivity.logFBEvent(4502, "readOut_Play");
            }
        });

        // The index is moved before stop() and speak(), so speak reads the new entry. The bounds
        // check stops it at the first entry; a diaryArray that is still null means no range has
        // been chosen.
        prevBtn.setOnClickListener(view -> {
            prevBtn.playAnimation();

            if (diaryArray != null && (currentDiaryIndex - 1) >= 0) {
                currentDiaryIndex--;
                textToSpeech.stop();
                speak();
            } else {
                Log.i(TAG, "preparePlayStopButtons: No Prev");
            }
        });

        nextBtn.setOnClickListener(view -> {
            nextBtn.playAnimation();

            // Example: with 3 entries and index 1, the check sees 2 < 3, so the index becomes 2
            // and the last entry is read; at index 2 the check fails and only a log line is
            // written.
            if (diaryArray != null && (currentDiaryIndex + 1) < (diaryArray.length)) {
                currentDiaryIndex++;
                textToSpeech.stop();
                speak();
            } else {
                Log.i(TAG, "preparePlayStopButtons: no next");
            }
        });
    }

    /**
     * Fills the spinner from the map's keys; HashMap key order is unspecified, so the list order
     * is not sorted.
     */
    private void prepareSpinner() {

        ArrayList<String> availableLanguages = new ArrayList<>(availableLanguagesMap.keySet());
        CustomSpinnerAdapter<String> spinnerArrayAdapter = new CustomSpinnerAdapter<String>(this,
                R.layout.spinner_item, availableLanguages.toArray(new String[0]));
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                // After the first callback, each selection maps the shown display name back to its
                // Locale for chooseLanguage.
                if (spinnerInitialized) {
                    String key = availableLanguages.get(position);
                    Log.i(TAG, "onItemSelected: " + key);
                    userSelectedLanguage = availableLanguagesMap.get(key);
                } else {
                    // First callback comes from the initial layout; preselect the device locale instead
                    spinnerInitialized = true;
                    // The device locale is matched by its display name in its own language, the
                    // same form used for the map keys. indexOf gives -1 when the name is not
                    // listed.
                    Locale currentLocale = Constants.getCurrentLocale(ReadOutActivity.this);
                    int currentLocaleIndex = availableLanguages.indexOf(currentLocale.getDisplayName(currentLocale));
                    // Index 0 is already selected and -1 means not found, so only a positive index
                    // needs setSelection. That call fires this listener again, and that second
                    // callback stores the choice in userSelectedLanguage.
                    if (currentLocaleIndex > 0) {
                        spinner.setSelection(currentLocaleIndex);
                        Log.i(TAG, "onItemSelected: choosen default " + currentLocale.getDisplayName(currentLocale) + " " + currentLocale.getLanguage()
                                + " index " + currentLocaleIndex);
                    } else {
                        Log.i(TAG, "onItemSelected: invalid default " + currentLocale.getDisplayName(currentLocale) + " " + currentLocale.getLanguage()
                                + " index " + currentLocaleIndex);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The init callback gates the rest of the setup; on failure only the status is logged and the
     * controls stay unwired.
     */
    private void prepareTTS() {

        textToSpeech = new TextToSpeech(this, status -> {
            Log.i(TAG, "onInit: " + status);
            if (status == TextToSpeech.SUCCESS) {
                preparePlayStopButtonsClicks();
                prepareAudioWave();
                prepareSpinner();
            } else {
                Log.d(TAG, "onInit: " + status);
            }
        });
    }

    /**
     * Parses each available voice string into a Locale by splitting on '-': "en-US" gives language
     * "en" and country "US", and an entry with no '-' gets an empty country. Entries with an empty
     * language are skipped, and two entries with the same display name keep only the later one.
     */
    private void printAvailableUnavailableLanguages(Intent data) {

        availableLanguagesMap = new HashMap<>();
        ArrayList<String> available = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);

        if (available != null) {
            for (String languageDetails : available) {

                Log.d(TAG, "printAvailableUnavailableLanguages: " + languageDetails);

                String[] detailsArray = languageDetails.split("-");
                String language = "", country = "";

                if (detailsArray.length > 0) {
                    language = detailsArray[0];
                }
                if (detailsArray.length > 1) {
                    country = detailsArray[1];
                }

                if (language != null && !language.equals("")) {
                    Locale locale = new Locale(language, country);
                    availableLanguagesMap.put(locale.getDisplayName(locale), locale);
                    Log.i(TAG, "Available Language: " + languageDetails + " -> "
                            + locale.getDisplayName(locale) + " "
                            + " " + locale.getDisplayLanguage()
                            + " " + locale.getCountry()
                            + " " + locale.getDisplayCountry()
                            + " --> " + locale.getISO3Language() + "-" + locale.getISO3Country());
                }
            }
        }
    }

    /**
     * Applies chooseLanguage() to the engine. Only a missing-data or not-supported status shows
     * the message and returns false; any other status lets speaking proceed.
     */
    private boolean setLanguage() {
        int setLanguageStatus = textToSpeech.setLanguage(chooseLanguage());

        Log.i(TAG, "onInit: setLanguageStatus " + setLanguageStatus);

        if (setLanguageStatus == TextToSpeech.LANG_MISSING_DATA
                || setLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            HomeActivity.logFBEvent(4501, "readOut_LanguageNotSupported");
            updateMessage(TTS_MESSAGE.LANGUAGE_NOT_SUPPORTED);
            return false;
        }
        return true;
    }

    /**
     * Toggles the settings panel and swaps the arrow icon; onStart of an utterance calls it to
     * collapse the panel when speech begins.
     */
    private void showHideTTSSettings() {
        if (ttsSettingsShown) {
            ttsSettingsLL.setVisibility(View.GONE);
            showHideTTSSettings.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_black_24dp));
            ttsSettingsShown = false;
        } else {
            ttsSettingsLL.setVisibility(View.VISIBLE);
            showHideTTSSettings.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_black_24dp));
            ttsSettingsShown = true;
        }
    }

    /**
     * Speaks the current entry, or finishes playback when none is left. On finishing it shows the
     * done message, rewinds to the first entry and reverses the play button.
     */
    private void speak() {

        Pair<String, String> diaryToRead = getCurrentDiaryToRead();

        if (diaryToRead == null) {
            Log.i(TAG, "onDone: really");
            updateMessage(TTS_MESSAGE.DONE_PLAYING);
            currentDiaryIndex = 0;
            runOnUiThread(ReadOutActivity.this::triggerStopAnimation);
            return;
        }

        // Posted to the UI thread because speak is also reached from listener callbacks.
        runOnUiThread(() -> updateMessage(TTS_MESSAGE.PLAYING));
        HashMap<String, String> myHashRender = new HashMap<>();
        myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + diaryToRead.first);
        textToSpeech.setSpeechRate(currentSpeechRate);

        if (setLanguage()) {
            Log.i(TAG, "speak: above LP");
            // QUEUE_FLUSH drops anything still queued, so only the current entry is ever pending.
            // The utterance id is the entry's dDate string, which the listener logs.
            textToSpeech.speak(diaryToRead.second, TextToSpeech.QUEUE_FLUSH, null, "" + diaryToRead.first);
        }
    }

    /**
     * The play/stop Lottie file is driven by hand: progress 0.5→1 is the playing transition and
     * 0→0.5 the stopped one. ValueAnimator uses its default duration because none is set.
     */
    private void triggerPlayAnimation() {
        Log.i(TAG, "triggerPlayAnimation: ");
        ValueAnimator animator = ValueAnimator.ofFloat(0.5f, 1f);
        animator.addUpdateListener(valueAnimator -> playStopBtn.setProgress((float) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    private void triggerStopAnimation() {
        Log.i(TAG, "triggerStopAnimation: ");
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 0.5f);
        animator.addUpdateListener(valueAnimator -> playStopBtn.setProgress((float) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    /**
     * Picks the localized message for the given state and always makes the info label visible.
     * PLAYING shows a one-based position: index 0 of 4 entries gives the numbers 1 and 4.
     */
    private void updateMessage(TTS_MESSAGE type) {
        String msg = "";
        switch (type) {
            case CHOOSE_DATE_RANGE:
                msg = getString(R.string.choose_date_range);
                break;
            case NO_DIARY_ENTRY:
                msg = getString(R.string.no_diary_entry);
                break;
            case N_DIARY_ENTRY:
                // Only reached from calculateDiaryEntries, right after diaryArray was assigned.
                msg = String.format(getString(R.string.n_entries_found), diaryArray.length);
                break;
            case LANGUAGE_NOT_SUPPORTED:
                msg = getString(R.string.language_not_supported);
                break;
            case PLAYING:
                msg = String.format(getString(R.string.reading_count), currentDiaryIndex + 1, diaryArray.length);
                break;
            case DONE_PLAYING:
                msg = getString(R.string.done);
                break;
        }

        readOutInfo.setVisibility(View.VISIBLE);
        readOutInfo.setText(msg);
        Log.i(TAG, "updateMessage: " + msg);
    }

    /**
     * First locale of the resource configuration, used only for date formatting; the speech
     * language comes from chooseLanguage instead.
     */
    Locale getCurrentLocale() {
        return getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * A passing check builds the language map first, because prepareSpinner reads it once the
     * engine init succeeds. Any other result opens the engine's voice data installer and does not
     * create the engine.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHECK_CODE) {
            Log.i(TAG, "onActivityResult: resultCode " + resultCode);
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.i(TAG, "onActivityResult: CHECK_VOICE_DATA_PASS");
                printAvailableUnavailableLanguages(data);
                prepareTTS();
            } else {
                // Install language pack
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_read_out);
        myToolbar = findViewById(R.id.readout_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.read_out);
        }

        HomeActivity.logFBEvent(4503, "readOut_Open");
        MyApp app = (MyApp) getApplication();
        diaryBox = app.getBoxStore().boxFor(Diary.class);

        readoutRelativeLayout = findViewById(R.id.readoutRelativeLayout);
        readoutLinearLayout = findViewById(R.id.readoutLinearLayout);

        // CHANGING transitions animate size changes of these layouts, such as the settings panel
        // opening or the info text changing length.
        readoutRelativeLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        LinearLayout readoutInnerLinearLayout = findViewById(R.id.readoutInnerLinearLayout);
        readoutInnerLinearLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        SwitchCompat favOnlySwitch = findViewById(R.id.fav_only);
        readOutInfo = findViewById(R.id.readout_info);

        startDateView = findViewById(R.id.startDate);
        startDateView.setOnClickListener(view -> {

            // clear() followed by setting only year, month and day leaves the start at midnight of
            // the picked day in the calendar's time zone.
            DatePickerDialog dpd = DatePickerDialog.newInstance((view1, year, month, dayOfMonth) -> {
                Calendar pickedDate = Calendar.getInstance();
                pickedDate.clear();
                pickedDate.set(Calendar.YEAR, year);
                pickedDate.set(Calendar.MONTH, month);
                pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                startDateView.setText(getDateToDisplay(pickedDate));
                startDate = pickedDate;

                calculateDiaryEntries();

            });

            dpd.setAccentColor(Constants.getThemePrimaryColor());
            dpd.setCancelColor(Constants.getThemePrimaryColor());
            dpd.setOkColor(Constants.getThemePrimaryColor());

            dpd.dismissOnPause(true);
            dpd.setTitle(getString(R.string.choose_a_date));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        endDateView = findViewById(R.id.endDate);
        endDateView.setOnClickListener(view -> {

            DatePickerDialog dpd = DatePickerDialog.newInstance((view1, year, month, dayOfMonth) -> {
                Calendar pickedDate = Calendar.getInstance();
                pickedDate.clear();
                pickedDate.set(Calendar.YEAR, year);
                pickedDate.set(Calendar.MONTH, month);
                pickedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                endDateView.setText(getDateToDisplay(pickedDate));
                // Moving to the next midnight and back one millisecond makes the range end at
                // 23:59:59.999 of the picked day, so entries from that whole day are included. The
                // label was set before this shift, so it still shows the picked day.
                pickedDate.add(Calendar.DAY_OF_MONTH, 1);
                pickedDate.add(Calendar.MILLISECOND, -1);
                endDate = pickedDate;

                calculateDiaryEntries();

            });
            dpd.setAccentColor(Constants.getThemePrimaryColor());
            dpd.setCancelColor(Constants.getThemePrimaryColor());
            dpd.setOkColor(Constants.getThemePrimaryColor());

            dpd.dismissOnPause(true);
            dpd.setTitle(getString(R.string.choose_a_date));
            dpd.show(getSupportFragmentManager(), "Datepickerdialog");
        });

        ttsSettingsLL = findViewById(R.id.ttsSettingsLL);
        showHideTTSSettings = findViewById(R.id.showHideTTSSettings);
        showHideTTSSettings.setOnClickListener(view -> showHideTTSSettings());
        // Toggling favourites re-runs the query at once, so the count and the index reset
        // immediately.
        favOnlySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            favOnly = isChecked;
            calculateDiaryEntries();
        });

        currentSpeechRate = 1f;
        speechRateSeekBar = findViewById(R.id.speechRateSeekBar);
        // The seek bar position indexes this table: position 3 gives the normal rate 1.0, and
        // position 5 gives 1.2. The value takes effect at the next speak, which calls
        // setSpeechRate.
        float[] acceptableSpeechRates = new float[]{0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f};
        speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.i(TAG, "onProgressChanged: " + i + " " + acceptableSpeechRates[i]);
                currentSpeechRate = acceptableSpeechRates[i];
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spinner = findViewById(R.id.availableLanguages);
        featureInfo = findViewById(R.id.feature_info);
        ttsPlayButtonsLL = findViewById(R.id.ttsPlayButtonsLL);
        readoutNestedScrollView = findViewById(R.id.readoutNestedScrollView);

        // The buttons must be found and given their stopped pose here, because the TTS check and
        // the init callback later rely on playStopBtn existing. applyTheme and applyPattern run
        // after the layout is bound.
        preparePlayStopButtons();
        checkTTS();
        applyTheme();
        applyPattern();
    }

    @Override
    protected void onDestroy() {

        // The engine exists only if the voice check passed; stopping and shutting it down releases
        // its connection to the speech service.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The inherited flag is cleared before the base class's onResume runs.
        isAppLocked = false;
        super.onResume();
    }

    /**
     * Moves the seek bar one step; the change listener then reads the new rate from
     * acceptableSpeechRates.
     */
    public void speechRateDecrease(View view) {
        speechRateSeekBar.incrementProgressBy(-1);
    }

    public void speechRateIncrease(View view) {
        speechRateSeekBar.incrementProgressBy(1);
    }

    /**
     * Each constant maps to one localized string in updateMessage.
     */
    private enum TTS_MESSAGE {
        CHOOSE_DATE_RANGE, NO_DIARY_ENTRY, N_DIARY_ENTRY, LANGUAGE_NOT_SUPPORTED, PLAYING, DONE_PLAYING
    }
}
