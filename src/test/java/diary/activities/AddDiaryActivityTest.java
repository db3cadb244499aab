/*
 * Robolectric tests that drive the diary editor through its real views against an ObjectBox store
 * held by a class rule, then check the stored Diary, its tags and category, and the Home list.
 * Entries are written from Home's add button, edited from a list row, left by stopping the screen,
 * deleted after a dialog, and shared. open builds the editor directly, with or without an entry
 * id. byTitle reads a saved entry back so its fields can be asserted. Each test reads results only
 * after idle calls, since saving, dialogs and list updates are not checked before them.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.fragments.HomeFragment;
import diary.modal.Diary;
import diary.modal.Diary_;
import diary.plus.plus.Constants;

/**
 * The tall h900dp screen lets the RecyclerView lay out every row these tests read by adapter
 * position, since a row that is off screen has no view holder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AddDiaryActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    /**
     * Builds the editor through its full set-up lifecycle. An id of 0 stands for a new entry, so
     * the edit extra is only put for nonzero ids, as in open(0) in the leaving and sharing tests.
     */
    private static ActivityController<AddDiaryActivity> open(long diaryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDiaryActivity.class);
        if (diaryId != 0) intent.putExtra(HomeFragment.EDITING_DIARY_ID, diaryId);
        ActivityController<AddDiaryActivity> editor = Robolectric.buildActivity(AddDiaryActivity.class, intent).setup();
        idle(100);
        return editor;
    }

    /**
     * Exact, case-sensitive title match. findFirst gives null when no entry has that title, so a
     * save that did not happen surfaces as a NullPointerException at the next assertion.
     */
    private static Diary byTitle(String title) {
        return diaries().query().equal(Diary_.dTitle, title, io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
    }

    @Test
    public void writeAnEntryFromTheHomeButton() {
        HomeActivity home = startHome(false).get();
        home.findViewById(R.id.addDiary).performClick();
        AddDiaryActivity editor = follow(home, AddDiaryActivity.class).get();
        List<String> messages = messages(editor);

        type(editor, R.id.addDiaryTitle, "Walk by the river");
        type(editor, R.id.addDiaryMessage, "Cold and bright");
        // The first input ends in a comma and the second does not, yet all three tags are stored
        // lower-cased in typing order, so text still pending in the field also becomes a tag by
        // save time.
        type(editor, R.id.addDiaryTagInput, "Walk, river,");
        type(editor, R.id.addDiaryTagInput, "sky");
        // The sad mood is stored as mood 3, and the favourite button sets dExtraInt2 to 1; both
        // are checked below.
        editor.findViewById(R.id.sadMood).performClick();
        editor.findViewById(R.id.addDiaryFavorite).performClick();
        editor.findViewById(R.id.addDiaryDate).performClick();
        idle(10);
        // The picker is a fragment found by its tag. Calendar months count from 0, so Calendar.MAY
        // here is the same date as day(2024, 5, 10), and the field then shows it in EEE,
        // dd-MMM-yyyy form for the default locale.
        DatePickerDialog picker = (DatePickerDialog) editor.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(2024, Calendar.MAY, 10);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        idle(10);
        assertEquals(new SimpleDateFormat("EEE, dd-MMM-yyyy", Locale.getDefault()).format(new Date(day(2024, 5, 10))),
                ((TextView) editor.findViewById(R.id.addDiaryDate)).getText().toString());
        editor.findViewById(R.id.addDiarySave).performClick();
        idle(10);

        // With no category picked, the entry gets the personal category, and the tags are also
        // kept as one comma list in dExtraString1.
        assertTrue(editor.isFinishing());
        Diary saved = byTitle("Walk by the river");
        assertEquals("Cold and bright", saved.getdMessage());
        assertEquals(3, saved.getdMood());
        assertEquals(1, saved.getdExtraInt2());
        assertEquals(day(2024, 5, 10), saved.getdDate());
        assertEquals(Arrays.asList("walk", "river", "sky"), tagNames(saved.getBoxid()));
        assertEquals("walk,river,sky", saved.getdExtraString1());
        assertEquals("personal", categories().getCategoryForDiary(saved.getBoxid()).getKey());
        // The messages captured before typing hold exactly one saved message, so no other message
        // was sent on the way.
        assertEquals(Arrays.asList(Constants.MESSAGE_DIARY_SAVED), messages);
        // The Home list follows: the sample entry of today, then the new one.
        RecyclerView list = home.findViewById(R.id.diaryRecyclerView);
        // Row titles are compared upper-cased, as the rows show them.
        assertEquals(Arrays.asList(home.getString(R.string.great_day).toUpperCase(), "WALK BY THE RIVER"), rowTitles(list));
    }

    @Test
    public void editAnEntryFromItsRowAndSaveWithBack() {
        long market = entry("Market day", "Apples", day(2024, 5, 9), 0, 0, "work", "food");
        HomeActivity home = startHome(false).get();
        tapRow(home.findViewById(R.id.diaryRecyclerView), 0);
        AddDiaryActivity editor = follow(home, AddDiaryActivity.class).get();

        assertEquals(market, editor.getIntent().getLongExtra(HomeFragment.EDITING_DIARY_ID, 0));
        assertEquals("Market day", ((TextView) editor.findViewById(R.id.addDiaryTitle)).getText().toString());
        assertEquals("Work", ((TextView) editor.findViewById(R.id.addDiaryCategorySpinner)).getText().toString());
        assertEquals(1, ((ChipGroup) editor.findViewById(R.id.addDiarySelectedTagsGroup)).getChildCount());
        type(editor, R.id.addDiaryTitle, "Market day in town");
        type(editor, R.id.addDiaryTagInput, "apples");
        editor.onBackPressed();
        idle(10);

        assertTrue(editor.isFinishing());
        // One entry in the store shows the edit updated it rather than adding a second one.
        assertEquals(1, diaries().count());
        Diary edited = diaries().get(market);
        assertEquals("Market day in town", edited.getdTitle());
        assertEquals(1, edited.getdExtraInt1());
        assertEquals(day(2024, 5, 9), edited.getdDate());
        // The tag added while editing comes after the tag the entry already had.
        assertEquals(Arrays.asList("food", "apples"), tagNames(market));
        assertEquals("work", edited.getdExtraString2());
    }

    @Test
    public void leavingTheEditorSavesTheEntry() {
        ActivityController<AddDiaryActivity> editor = open(0);
        type(editor.get(), R.id.addDiaryTitle, "Left by Home");
        editor.pause().stop();

        assertTrue(editor.get().isFinishing());
        assertEquals("Left by Home", diaries().getAll().get(0).getdTitle());
    }

    @Test
    public void deleteAnEntryAfterConfirming() {
        long trip = entry("Old trip", "By train", day(2024, 3, 2), 0, 0, "travel", "train");
        entry("Kept", "Still here", day(2024, 3, 1), 0, 0, "work");
        // Home is paused while the editor is open, as when the editor covers it, and resumed at
        // the end so its list can be checked without the deleted entry.
        ActivityController<HomeActivity> home = startHome(false);
        home.pause();
        AddDiaryActivity editor = open(trip).get();
        List<String> messages = messages(editor);

        // A first delete answered no keeps both entries; the second, answered yes, removes the
        // entry, its tag links and category link, and brings the train tag's usage count to 0.
        editor.findViewById(R.id.addDiaryDelete).performClick();
        assertEquals(editor.getString(R.string.are_you_sure), dialogTitle());
        answerDialog(false);
        assertEquals(2, diaries().count());
        editor.findViewById(R.id.addDiaryDelete).performClick();
        answerDialog(true);

        assertNull(diaries().get(trip));
        assertTrue(tags().getTagsForDiary(trip).isEmpty());
        assertEquals(0, tags().createOrGetTag("train").getUsageCount());
        assertNull(categories().getCategoryForDiary(trip));
        assertEquals(Arrays.asList(Constants.MESSAGE_DIARY_DELETED), messages);
        // A deleted notice follows, and only its OK finishes the editor.
        assertEquals(editor.getString(R.string.deleted), dialogTitle());
        answerDialog(true);
        assertTrue(editor.isFinishing());
        home.resume();
        assertEquals(Arrays.asList("KEPT"), rowTitles(home.get().findViewById(R.id.diaryRecyclerView)));
    }

    @Test
    public void shareANewEntryWithItsDate() {
        AddDiaryActivity editor = open(0).get();
        String today = new SimpleDateFormat("EEE, dd-MMM-yyyy", Locale.getDefault()).format(new Date());
        assertEquals(today, ((TextView) editor.findViewById(R.id.addDiaryDate)).getText().toString());
        type(editor, R.id.addDiaryTitle, "Sunrise");
        type(editor, R.id.addDiaryMessage, "Up early");
        editor.findViewById(R.id.addDiaryShare).performClick();

        Intent chooser = next(editor);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is also the failure message, and only its start is checked: title, date, a
        // blank line, then the message; anything after it is allowed.
        assertTrue(text, text.startsWith("Sunrise\n" + today + "\n\nUp early"));
    }

    @Test
    public void tagsAreTrimmedLowerCasedUniqueAtMostTenAndTheCategoryDefaultsToPersonal() {
        AddDiaryActivity editor = open(0).get();
        AutoCompleteTextView category = editor.findViewById(R.id.addDiaryCategorySpinner);
        assertEquals("Personal", category.getText().toString());
        assertEquals(6, category.getAdapter().getCount());

        TextInputLayout tagLayout = editor.findViewById(R.id.addDiaryTagLayout);
        ChipGroup chips = editor.findViewById(R.id.addDiarySelectedTagsGroup);
        // "Work, work ," gives a single chip: both parts are trimmed and lower-cased to the same
        // tag, and the duplicate is dropped.
        type(editor, R.id.addDiaryTagInput, "Work, work ,");
        assertEquals(1, chips.getChildCount());
        // A 31-letter tag is refused with the too-long error and adds no chip.
        type(editor, R.id.addDiaryTagInput, "abcdefghijklmnopqrstuvwxyzabcde,");
        assertEquals(editor.getString(R.string.tag_too_long), tagLayout.getError().toString());
        assertEquals(1, chips.getChildCount());
        // Spaces also split tags here. One chip exists already, so only a to i are added before
        // the cap of 10 is reached; j is dropped and the maximum error shows.
        type(editor, R.id.addDiaryTagInput, "a b c d e f g h i j,");
        assertEquals(10, chips.getChildCount());
        assertEquals(editor.getString(R.string.maximum_tags_allowed, 10), tagLayout.getError().toString());
        ((com.google.android.material.chip.Chip) chips.getChildAt(0)).performCloseIconClick();
        assertEquals(9, chips.getChildCount());
        type(editor, R.id.addDiaryTitle, "Tagged");
        editor.findViewById(R.id.addDiarySave).performClick();

        Diary saved = byTitle("Tagged");
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i"), tagNames(saved.getBoxid()));
        assertEquals("personal", saved.getdExtraString2());
    }
}
