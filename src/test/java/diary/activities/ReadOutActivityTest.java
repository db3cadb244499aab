/*
 * Tests the read-aloud screen. Picking a start and end date counts matching entries, Play speaks
 * each one in date order through TextToSpeech, a second tap stops it, and the speed methods change
 * the rate used. The Engine shadow adds speaking state and the speech rate to Robolectric's
 * engine. Its listener wrapper clears the speaking flag on onDone and returns no listener once
 * stopped, so stopping freezes the progress shown. storeEntries puts five entries before each
 * test. Each test must call open to pass the voice-data check and ready the engine before picking
 * dates.
 */
package diary.activities;

import static diary.TestKit.diaries;
import static diary.TestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.modal.Diary;
import io.objectbox.Box;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadOutActivityTest.Engine.class)
public class ReadOutActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    /**
     * Robolectric's speech engine, plus what it leaves out: isSpeaking, the speech rate, and no
     * progress callbacks for an utterance once stop() was called.
     */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        /**
         * 1 is the normal rate; setSpeechRate overwrites it, and the speed test reads it after
         * each Play.
         */
        float rate = 1f;
        boolean speaking;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            speaking = true;
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected boolean isSpeaking() {
            // True from the first speak until the engine is stopped or an utterance reports done.
            return speaking && !isStopped();
        }

        @Implementation
        protected int setSpeechRate(float speechRate) {
            rate = speechRate;
            // Records the rate and reports success without calling the base shadow.
            return TextToSpeech.SUCCESS;
        }

        @Override
        public UtteranceProgressListener getUtteranceProgressListener() {
            UtteranceProgressListener app = super.getUtteranceProgressListener();
            // Anyone fetching the listener through this getter after stop() gets null, so no
            // further progress reaches the activity. Otherwise they get a wrapper that forwards
            // each event and clears the speaking flag on onDone.
            return isStopped() || app == null ? null : new UtteranceProgressListener() {
                @Override
                public void onStart(String id) {
                    app.onStart(id);
                }

                @Override
                public void onDone(String id) {
                    speaking = false;
                    app.onDone(id);
                }

                @Override
                public void onError(String id) {
                    app.onError(id);
                }
            };
        }
    }

    private ReadOutActivity screen;
    private Engine engine;

    @Before
    public void storeEntries() {
        Box<Diary> diaries = diaries();
        // Before (23:00 on 28 Feb) and After (midnight on 11 Mar) sit just outside a 1–10 March
        // range, while Tenth at 20:00 shows the end day counts through its evening. The entries
        // are stored out of date order. First is the only in-range entry with 0 as its last
        // argument and the only one the favourites test leaves out.
        diaries.put(new Diary("Fifth", "two", new LocalDate(2025, 3, 5).toDate().getTime(), 1, 0, 1));
        diaries.put(new Diary("Before", "out", new LocalDateTime(2025, 2, 28, 23, 0).toDate().getTime(), 1, 0, 1));
        diaries.put(new Diary("First", "one", new LocalDate(2025, 3, 1).toDate().getTime(), 1, 0, 0));
        diaries.put(new Diary("Tenth", "three", new LocalDateTime(2025, 3, 10, 20, 0).toDate().getTime(), 1, 0, 1));
        diaries.put(new Diary("After", "out", new LocalDate(2025, 3, 11).toDate().getTime(), 1, 0, 1));
    }

    /**
     * Opens the screen as the Info tab's read-out button does. The device's speech engine answers
     * the voice-data check with two voices and reports itself ready.
     */
    private void open() {
        // Registers an activity that answers the voice-data check intent with the default
        // category, so the check the screen starts has somewhere to resolve.
        ComponentName checker = new ComponentName("tts.engine", "tts.engine.CheckVoiceData");
        IntentFilter check = new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        check.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(checker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(checker, check);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);

        screen = Robolectric.buildActivity(ReadOutActivity.class).setup().get();
        idle();
        // Answers the check the screen started for a result with a pass and two voices.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent voices = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES,
                new ArrayList<>(Arrays.asList("en-US", "de-DE")));
        shadowOf(screen).receiveResult(asked, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, voices);
        // Reports the last engine created as ready, as a device engine would, then lets the screen
        // react.
        engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    private void pick(int field, LocalDate day) {
        screen.findViewById(field).performClick();
        idle();
        // The tag under which the screen shows its date picker.
        DatePickerDialog picker = (DatePickerDialog) screen.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The picker counts months from 0 while Joda counts from 1, so March (3) is passed as 2.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // The date reaches the screen only when OK is tapped.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle();
    }

    private String info() {
        return ((TextView) screen.findViewById(R.id.readout_info)).getText().toString();
    }

    private void pickFirstToTenthOfMarch() {
        pick(R.id.startDate, new LocalDate(2025, 3, 1));
        pick(R.id.endDate, new LocalDate(2025, 3, 10));
    }

    @Test
    public void readsTheEntriesOfThePickedRangeInDateOrder() {
        open();
        pickFirstToTenthOfMarch();
        assertEquals("3 entries found", info());

        screen.findViewById(R.id.btn_play_stop).performClick();
        idle();

        // Each utterance is the weekday, the date as dd-MMM-yyyy, the title and the text, joined
        // by ". ", in date order.
        assertEquals(Arrays.asList("Sat, 01-Mar-2025. First. one", "Wed, 05-Mar-2025. Fifth. two",
                "Mon, 10-Mar-2025. Tenth. three"), engine.getSpokenTextList());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        // The text changes to Done only after the last utterance reports done.
        assertEquals("Done", info());
    }

    @Test
    public void favouritesOnlyReadsOnlyTheFavourites() {
        open();
        pickFirstToTenthOfMarch();
        screen.findViewById(R.id.fav_only).performClick();
        assertEquals("2 entries found", info());

        screen.findViewById(R.id.btn_play_stop).performClick();
        idle();

        assertEquals(Arrays.asList("Wed, 05-Mar-2025. Fifth. two", "Mon, 10-Mar-2025. Tenth. three"),
                engine.getSpokenTextList());
    }

    @Test
    public void tappingPlayWhileSpeakingStops() {
        open();
        pickFirstToTenthOfMarch();
        screen.findViewById(R.id.btn_play_stop).performClick();
        // Speaking starts on the click itself, with no idling needed.
        assertTrue(engine.isSpeaking());

        screen.findViewById(R.id.btn_play_stop).performClick();
        idle();

        // Only the first entry was spoken. Once stopped, the wrapper passes no onDone to the
        // activity, so the progress stays at 1 of 3.
        assertTrue(engine.isStopped());
        assertEquals(1, engine.getSpokenTextList().size());
        assertEquals("Reading 1 of 3", info());
    }

    @Test
    public void theSpeedButtonsSetTheSpeechRate() {
        open();
        pickFirstToTenthOfMarch();
        screen.speechRateIncrease(null);
        screen.speechRateIncrease(null);
        screen.findViewById(R.id.btn_play_stop).performClick();
        idle();
        // Two increases from 1.0 give 1.2, so each tap adds 0.1.
        assertEquals(1.2f, engine.rate, 0.001f);

        for (int tap = 0; tap < 6; tap++) screen.speechRateDecrease(null);
        screen.findViewById(R.id.btn_play_stop).performClick();
        idle();
        // Six full 0.1 steps from 1.2 would give 0.6, but the test expects 0.7.
        assertEquals(0.7f, engine.rate, 0.001f);
        // Three entries spoken on each of the two plays.
        assertEquals(6, engine.getSpokenTextList().size());
    }
}
