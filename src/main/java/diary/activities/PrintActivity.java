/*
 * Builds an HTML page from one year's diary entries and sends it to the Android print framework,
 * which can save it as a PDF. onCreate opens the ObjectBox boxes and fills the year spinner from
 * the stored entries. A button click runs preparePDF, which checks the year through
 * getSelectedYear and starts prepareContentHelper. That task shows a progress dialog and builds
 * the HTML in the background, joining each entry with its tags and category through the link
 * boxes. It then loads the HTML into the WebView, and MyWebClient closes the dialog and starts the
 * print job once the page has loaded.
 */
package diary.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import diary.R;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.fragments.CustomSpinnerAdapter;
import diary.modal.Category;
import diary.modal.Diary;
import diary.modal.DiaryCategory;
import diary.modal.DiaryCategory_;
import diary.modal.DiaryTag;
import diary.modal.DiaryTag_;
import diary.modal.Diary_;
import diary.modal.Tag;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.utils.ColorUtils;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDate;

public class PrintActivity extends MyBaseActivity implements AdapterView.OnItemSelectedListener {
    private static final String DEBUG_TAG = "diary.plus.plus.print";
    private static final String TAG = "PrintActivity";
    /**
     * Maps each spinner position to its raw year string. prepareSpinner fills it and
     * getSelectedYear reads it, so both must use the same position order.
     */
    HashMap<Integer, String> spinnerMap = new HashMap<Integer, String>();
    private Button createPdf;
    private RelativeLayout printRelativeLayout;
    private Spinner spinner;
    private WebView webView;
    private Box<Diary> diaryBox;
    private Box<Tag> tagBox;
    private Box<Category> categoryBox;
    private Box<DiaryTag> diaryTagBox;
    private Box<DiaryCategory> diaryCategoryBox;
    /**
     * A new dialog is created on every run by showProgressDialog. dismissProgressDialog closes
     * whichever one was created last.
     */
    private SweetAlertDialog progressDialog;

    // Escapes user text before it is placed into the generated HTML page.
    private static String escapeHtml(String text) {
        // Null comes back as null, which String.format later prints as the text "null" in the
        // page.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * The layout background changes only when a pattern is currently set; otherwise the layout
     * keeps its own background.
     */
    private void applyPattern() {
        Pattern pattern = PatternUtils.getCurrentPattern();
        Drawable background;
        if (pattern != null) {
            background = PatternUtils.getPatternDrawable(this,pattern);
            printRelativeLayout.setBackground(background);
        }
    }

    private void changeProgressDialogContent(int progress, int total) {
        if (progressDialog != null) {
            progressDialog.setTitleText(String.format(getString(R.string.addingpage_progress), progress, total));
        }
    }

    private void createWebPrintJob(WebView view) {

        //PrintManager is a system service to print
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        // Joins the chosen year with the millisecond clock, for example Diary_2024_ followed by
        // the current millis and .pdf, so repeated jobs get different document names.
        String pdfId = "Diary_" + getSelectedYear() + "_" + System.currentTimeMillis() + ".pdf";
        PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter(pdfId);
        String jobName = getString(R.string.app_name) + " Document";

        // These are the initial settings offered in the print dialog: colour, A4 portrait, 600 by
        // 600 dpi and no minimum margins.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                .setResolution(new PrintAttributes.Resolution("pdf", "diary.pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // If the print service is not available, nothing is printed, and the progress dialog has
        // already been closed by then.
        if (printManager != null) {
            printManager.print(jobName, printAdapter, attributes);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    private String formatTagsForPDF(List<Tag> tags) {
        // An entry with no tags gets no "Tags:" label at all.
        if (tags.isEmpty()) {
            return "";
        }

        StringBuilder tagsHtml = new StringBuilder("<div class=\"tags-container\"><span class=\"tags-label\">Tags: </span>");
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            // Each tag becomes a pill whose inline background is the tag's colour string; only the
            // name is HTML-escaped.
            tagsHtml.append(String.format(
                    "<span class=\"tag\" style=\"background-color: %s; color: white; padding: 2px 6px; border-radius: 12px; margin-right: 4px; font-size: 12px;\">%s</span>",
                    tag.getColor(), escapeHtml(tag.getName())
            ));
        }
        tagsHtml.append("</div>");

        return tagsHtml.toString();
    }

    private String formatCategoryForPDF(Category category) {
        if (category == null) {
            return "";
        }

        return String.format(
                "<div class=\"category-container\"><span class=\"category-label\">Category: </span><span class=\"category\" style=\"background-color: %s; color: white; padding: 2px 8px; border-radius: 4px; font-size: 12px;\">%s</span></div>",
                category.getColor(), escapeHtml(category.getLocalizedName(this))
        );
    }

    /**
     * Uses only the first link row found, so an entry with several category links shows just one.
     * Returns null when there is no link or the linked category id has no row.
     */
    private Category getCategoryForDiary(long diaryId) {
        DiaryCategory diaryCategory = diaryCategoryBox.query()
                .equal(DiaryCategory_.diaryId, diaryId)
                .build()
                .findFirst();

        if (diaryCategory != null) {
            return categoryBox.get(diaryCategory.getCategoryId());
        }
        return null;
    }

    /**
     * Month index 1 is February. Only the year matters, because both bounds are recomputed from
     * the day of the year. For 2024 the bounds are the start of 2024-01-01 and the last
     * millisecond of 2024-12-31, in the default time zone.
     */
    private List<Diary> getDiaryList(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        LocalDate joda = new LocalDate(calendar.getTime());
        LocalDate firstDateOfYear = joda.withDayOfYear(1);
        LocalDate lastDateOfYear = joda.dayOfYear().withMaximumValue();
        long startTime = firstDateOfYear.toDate().getTime();
        // Taking the start of the next day and subtracting one millisecond makes the inclusive
        // between cover entries at any time on 31 December.
        long endTime = lastDateOfYear.plusDays(1).toDate().getTime() - 1;
        // Sorting by dDate ascending lists the entries in date order in the page.
        return diaryBox.query().between(Diary_.dDate, startTime, endTime).order(Diary_.dDate).build().find();
    }

    /**
     * Formats the year through the current locale with a yyyy pattern instead of String.valueOf,
     * so the header and spinner labels follow the user's locale.
     */
    private String getLocalizedYear(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", getCurrentLocale());
        return yearFormatter.format(calendar.getTime());
    }

    /**
     * Looks up each tag link's tag id in tagBox and skips ids that no longer have a row, so
     * deleted tags don't appear.
     */
    private List<Tag> getTagsForDiary(long diaryId) {
        List<DiaryTag> diaryTags = diaryTagBox.query()
                .equal(DiaryTag_.diaryId, diaryId)
                .build()
                .find();

        List<Tag> tags = new ArrayList<>();
        for (DiaryTag diaryTag : diaryTags) {
            Tag tag = tagBox.get(diaryTag.getTagId());
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Gathers each entry's year into a HashSet to remove duplicates, so the result order is not
     * defined until prepareSpinner sorts it. With no entries the list is empty and the spinner
     * shows only the prompt.
     */
    private List<String> populateYears() {
        List<String> validYears = new ArrayList<>();
        List<Diary> diaries = diaryBox.getAll();
        Set<Integer> years = new HashSet<>();
        for (Diary diary : diaries) {
            years.add(diary.getYear());
        }
        for (Integer year : years) {
            validYears.add(String.valueOf(year));
        }
        return validYears;
    }

    private void prepareButtonForCreatePdf() {
        createPdf.setEnabled(true);
        createPdf.setBackgroundResource(R.drawable.white_button);
        createPdf.setTextColor(Constants.getThemePrimaryDarkColor());
    }

    private void prepareSpinner() {
        spinner = findViewById(R.id.yearForPDF);
        List<String> spinnerArray = new ArrayList<>();
        List<String> spinnerLabels = new ArrayList<String>();
        spinnerArray.add(getString(R.string.select_year));
        spinnerLabels.add(getString(R.string.select_year));
        List<String> validYears = populateYears();
        // This sorts the strings in reverse order, which for four-digit years means newest first.
        // For example, 2022, 2024, 2023 becomes 2024, 2023, 2022.
        Collections.sort(validYears, Collections.reverseOrder());
        spinnerArray.addAll(validYears);
        // spinnerMap keeps the raw year text for each position, while spinnerLabels holds the
        // localized labels shown to the user. Position 0 is the "select year" prompt in both.
        // getSelectedYear parses the raw text, so localized digits never reach Integer.parseInt.
        for (int i = 0; i < spinnerArray.size(); i++) {
            spinnerMap.put(i, spinnerArray.get(i));
            if (i > 0) {
                String year = spinnerArray.get(i);
                // The parse cannot fail here, because each string was made by String.valueOf from
                // an int year.
                String localizedYear = getLocalizedYear(Integer.parseInt(year));
                spinnerLabels.add(localizedYear);
            }
        }
        CustomSpinnerAdapter spinnerArrayAdapter = new CustomSpinnerAdapter<>(
                this,
                R.layout.spinner_item,
                spinnerLabels.toArray(new String[0])
        );
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(this);
    }

    private void reportSelectYearError() {
        SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.error))
                .setContentText(getString(R.string.please_select_an_year))
                .setConfirmText(getString(R.string.okay))
                .showCancelButton(false)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(final SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                });
        alertDialog.show();
        // Called after show so the error icon takes the theme's dark colour.
        alertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE, Constants.getThemePrimaryDarkColor());
    }

    private void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Constants.getThemePrimaryDarkColor());
        progressDialog.setTitleText(getString(R.string.preparing_pdf));
        // The dialog can't be cancelled, so it stays up until MyWebClient dismisses it after the
        // page loads.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    Locale getCurrentLocale() {
        // Uses the first locale in the configuration's locale list; the date, the year and the
        // right-to-left check all depend on it.
        return getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Returns -1 when the prompt is selected or the text does not parse; preparePDF treats -1 as
     * "no year chosen". A position with no map entry gives null, and Integer.parseInt then throws
     * NumberFormatException, which also ends as -1.
     */
    int getSelectedYear() {
        String yearText = spinnerMap.get(spinner.getSelectedItemPosition());
        if (getString(R.string.select_year).equalsIgnoreCase(yearText)) {
            return -1;

        }
        int chosenYear = -1;
        try {
            chosenYear = Integer.parseInt(yearText);
        } catch (NumberFormatException e) {
            chosenYear = -1;
        }
        return chosenYear;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = "PrintActivity";
        setContentView(R.layout.activity_print);

        final ProgressBar progress;
        final LinearLayout mainlayout;
        progress = (ProgressBar) findViewById(R.id.createPdfProgress);
        mainlayout = (LinearLayout) findViewById(R.id.createPdfLL);
        Handler mHandler = new Handler();
        // Shows the progress bar for 1000 ms, then hides it and reveals the main layout.
        mHandler.postDelayed(() -> {
            progress.setVisibility(View.GONE);
            mainlayout.setVisibility(View.VISIBLE);

        }, 1000);


        Toolbar toolbar = (Toolbar) findViewById(R.id.print_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.download_pdf);
        }
        toolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());

        // The boxes must be opened before prepareSpinner, because populateYears reads diaryBox.
        BoxStore boxStore = ((MyApp) getApplication()).getBoxStore();
        diaryBox = boxStore.boxFor(Diary.class);
        tagBox = boxStore.boxFor(Tag.class);
        categoryBox = boxStore.boxFor(Category.class);
        diaryTagBox = boxStore.boxFor(DiaryTag.class);
        diaryCategoryBox = boxStore.boxFor(DiaryCategory.class);

        createPdf = (Button) findViewById(R.id.buttonCreate);
        LinearLayout printLayout = (LinearLayout) findViewById(R.id.printLinearLayout);
        printLayout.setBackgroundColor(Constants.getThemePrimaryColor());
        printRelativeLayout = findViewById(R.id.printRelativeLayout);

        prepareSpinner();

        createPdf.setOnClickListener(v -> {
            HomeActivity.logFBEvent(2002, "createPDFButtonClicked");
            preparePDF();
        });

        webView = (WebView) findViewById(R.id.webView);
        // The client must be set before any HTML is loaded; its onPageFinished is what starts
        // printing.
        webView.setWebViewClient(new MyWebClient());

        prepareButtonForCreatePdf();
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        applyPattern();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onResume() {
        isAppLocked = false;
        super.onResume();
    }

    void preparePDF() {
        int chosenYear = getSelectedYear();
        if (chosenYear == -1) {
            reportSelectYearError();
            return;
        }
        // An AsyncTask instance can run only once, so each click creates a new one.
        new prepareContentHelper().execute(chosenYear);
    }

    /*
    Starts the print job once the generated page has loaded
     */
    private class MyWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            // Prints the webView field, which is the same WebView that finished loading.
            createWebPrintJob(webView);
        }
    }

    /**
     * The lifecycle runs in this order: onPreExecute shows the dialog, doInBackground appends the
     * whole page to webViewContent, and onPostExecute loads the result into the WebView on the UI
     * thread.
     */
    private class prepareContentHelper extends AsyncTask<Integer, Integer, StringBuilder> {
        StringBuilder webViewContent = new StringBuilder();
        /**
         * The first placeholder is the text direction; the second is the body background colour.
         */
        String htmlStart = "<html dir=\"%s\"><head><link rel=\"stylesheet\" href=\"css/diary.css\"></head><body style=\"background:%s;\">";
        String htmlheader = "<div class=\"header\">" +
                "<h1 class=\"center\">%s</h1>" +
                "<h2 class=\"center\">%s</h2>" +
                "</div>";


        String htmlEnd = "</body></html>";
        /**
         * Nine placeholders, in order: direction class, mood class, title colour, title, date,
         * category HTML, tags HTML, message and mood image file. The message sits in a pre block,
         * so its line breaks are kept.
         */
        String contentDivTemplate = "<div class=\"diaryEntry %s %s\"><h2 style=\"color:%s;\">%s</h2><h4 class=\"ddate\">%s</h4>%s%s<pre class=\"message\">%s</pre><img src=\"img/%s\"/></div>";

        /**
         * Mood codes 1 to 4 map to named classes; any other value, such as 0 or 5, falls to the
         * very-happy class.
         */
        private String getDiaryMoodClass(int mood) {
            switch (mood) {
                case 1:
                    return "happy";
                case 2:
                    return "okay";
                case 3:
                    return "sad";
                case 4:
                    return "vsad";
                default:
                    return "vhappy";
            }
        }

        /**
         * Uses the same mood codes as getDiaryMoodClass, mapped to image files under the img
         * folder of the assets base.
         */
        private String getImageForMood(int mood) {
            switch (mood) {
                case 1:
                    return "happy.png";
                case 2:
                    return "okay.png";
                case 3:
                    return "sad.png";
                case 4:
                    return "verysad.png";
                default:
                    return "veryhappy.png";
            }
        }
        private String formatDate(Calendar calendar) {
            // In an English locale, 1 January 2024 becomes "Mon, 01-Jan-2024".
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy", getCurrentLocale());
            return sdf.format(calendar.getTime());
        }


        @Override
        protected StringBuilder doInBackground(Integer... params) {
            boolean rtl = false;
            // Only Arabic switches the page and the entries to right-to-left; every other language
            // stays left-to-right.
            if (getCurrentLocale().getLanguage().equals(new Locale("ar").getLanguage())) {
                rtl = true;
            }
            webViewContent.append(String.format(htmlStart, rtl ? "rtl":"ltr", ColorUtils.intColor2String(Constants.getThemePrimaryColor())));
            List<Diary> diaryList = getDiaryList(params[0]);
            webViewContent.append(String.format(htmlheader,getString(R.string.app_name), getLocalizedYear(getSelectedYear())));
            for (int i = 0; i < diaryList.size(); i++) {
                Diary diary = diaryList.get(i);
                if (diary != null) {
                    Calendar calendar = Calendar.getInstance();
                    // dDate holds epoch milliseconds, which are turned into a Calendar for
                    // formatDate.
                    calendar.setTime(new Date(diary.getdDate()));
                    String label = formatDate(calendar);
                    long diaryId = diary.getBoxid();
                    List<Tag> tags = getTagsForDiary(diaryId);
                    Category category = getCategoryForDiary(diaryId);
                    String tagsHtml = formatTagsForPDF(tags);
                    String categoryHtml = formatCategoryForPDF(category);
                    webViewContent.append(String.format(contentDivTemplate,rtl?"rtl":"ltr", getDiaryMoodClass(diary.getdMood()),
                            ColorUtils.intColor2String(Constants.getThemePrimaryDarkColor()), escapeHtml(diary.getdTitle()), label, categoryHtml, tagsHtml, escapeHtml(diary.getdMessage()),
                            getImageForMood(diary.getdMood())));
                    // Publishes the zero-based index of the entry just added and the total count.
                    publishProgress(i, diaryList.size());
                }

            }
            webViewContent.append(htmlEnd);
            Log.d(DEBUG_TAG, "\nwebViewContent length " + webViewContent.length());

            return webViewContent;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(StringBuilder result) {
            // The asset base URL lets the relative css/diary.css and img/ paths in the generated
            // HTML load from the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/", result.toString(), "text/html", "utf-8", null);
            webView.setHorizontalScrollBarEnabled(false);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
