/*
 * Robolectric tests of PrintActivity, which builds an HTML page of one year's diary entries in a
 * WebView and passes it to Android's PrintManager. The PrintService shadow records each job's name
 * and attributes instead of printing. setUp clears those jobs and sends AsyncTask work to a paused
 * executor, so the background step runs only when createPdf calls runAll. createPdf drives the
 * screen as a user would: finish the first page load, choose a year, tap Create, then drain the
 * main thread and the background tasks in turn.
 */
package diary.activities;

import static diary.TestKit.dialogMessage;
import static diary.TestKit.entry;
import static diary.TestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Spinner;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintActivityTest.PrintService.class)
public class PrintActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    /** Robolectric has no print service: this one keeps the jobs handed to PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static, so a test can read the recorded jobs without holding the shadow instance; it is
         * shared across tests, which is why setUp clears it.
         */
        static final List<String> jobs = new ArrayList<>();
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            PrintService.attributes = attributes;
            // Returns no PrintJob; the tests check only the recorded name and attributes.
            return null;
        }
    }

    /**
     * Holds every submitted task until runAll is called, so background work happens at a point the
     * test chooses.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PrintService.jobs.clear();
        // From here on, AsyncTask background work lands in the paused executor instead of running
        // on its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Opens the screen as the Info tab's PDF button does, picks the year item and taps Create PDF.
     * The WebView finishes loading each page it is given, as a device's does.
     */
    private PrintActivity createPdf(String year) {
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class).setup().get();
        // Fires the WebViewClient's page-load callbacks for the page the screen loaded at start,
        // as a real WebView would.
        shadowOf((WebView) print.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        idle(1000);
        Spinner years = print.findViewById(R.id.yearForPDF);
        // If no item matches (for example, with no entries the list holds only the prompt), the
        // spinner stays on position 0.
        for (int i = 0; i < years.getCount(); i++) {
            if (year.equals(years.getItemAtPosition(i))) years.setSelection(i);
        }
        print.findViewById(R.id.buttonCreate).performClick();
        // The click queues work; idling runs it, runAll runs the background task it started, and
        // the last idle delivers that task's result on the main thread.
        idle();
        background.runAll();
        idle();
        return print;
    }

    @Test
    public void printsEveryEntryOfTheChosenYearAndNoOther() throws Exception {
        // Boundary cases: 22:00 on 31 Dec 2024 and midnight on 1 Jan 2026 fall outside 2025, while
        // midnight on 1 Jan and 21:30 on 31 Dec fall inside. Summer is stored after LastEvening,
        // so the page's order cannot simply follow insertion order.
        entry("Before", "text of Before", new LocalDateTime(2024, 12, 31, 22, 0).toDate().getTime(), 1, 0, null);
        entry("NewYear", "text of NewYear", new LocalDate(2025, 1, 1).toDate().getTime(), 0, 0, "work", "run");
        entry("LastEvening", "text of LastEvening", new LocalDateTime(2025, 12, 31, 21, 30).toDate().getTime(), 4, 0, null);
        entry("Summer", "text of Summer", new LocalDate(2025, 6, 15).toDate().getTime(), 3, 0, null);
        entry("After", "text of After", new LocalDate(2026, 1, 1).toDate().getTime(), 2, 0, null);

        PrintActivity print = createPdf("2025");

        Spinner years = print.findViewById(R.id.yearForPDF);
        // A prompt comes first, then each year that has entries, newest first.
        assertEquals(Arrays.asList("Select year", "2026", "2025", "2024"),
                Arrays.asList(years.getItemAtPosition(0), years.getItemAtPosition(1),
                        years.getItemAtPosition(2), years.getItemAtPosition(3)));
        WebView webView = print.findViewById(R.id.webView);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        String html = page.data;
        // Splitting on the marker yields one more piece than there are matches, so 4 pieces means
        // 3 entries.
        assertEquals(3, html.split("class=\"diaryEntry ").length - 1);
        assertTrue(html, html.indexOf("NewYear") < html.indexOf("Summer")
                && html.indexOf("Summer") < html.indexOf("LastEvening"));
        assertTrue(html, !html.contains("Before") && !html.contains("After"));
        assertTrue(html, html.contains("img/veryhappy.png") && html.contains("img/sad.png") && html.contains("img/verysad.png"));
        assertTrue(html, html.contains(">run</span>") && html.contains(">Work</span>"));
        // (?s) lets . match newlines, so the pattern can span the whole page; the background must
        // be a six-digit upper-case hex colour.
        assertTrue(html, html.matches("(?s).*<body style=\"background:#[0-9A-F]{6};\">.*"));
        // Each path the page uses relative to the asset base URL must exist; open throws if it is
        // missing, which fails the test.
        for (String asset : new String[]{"css/diary.css", "img/veryhappy.png", "img/sad.png", "img/verysad.png"}) {
            app.getAssets().open(asset).close();
        }

        assertEquals(Arrays.asList("Diary++ Document"), PrintService.jobs);
        // Media sizes are compared by id.
        assertEquals(PrintAttributes.MediaSize.ISO_A4.getId(), PrintService.attributes.getMediaSize().getId());
    }

    @Test
    public void withoutEntriesThereIsNoYearToPickAndCreateAsksForOne() {
        // Nothing is stored first, so "2025" is not in the list and the selection stays on the
        // prompt.
        PrintActivity print = createPdf("2025");

        assertEquals(1, ((Spinner) print.findViewById(R.id.yearForPDF)).getCount());
        // Tapping Create without a year shows this message and neither loads a page nor starts a
        // job.
        assertEquals("Please select a year", dialogMessage());
        assertNull(shadowOf((WebView) print.findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
        assertEquals(0, PrintService.jobs.size());
    }
}
