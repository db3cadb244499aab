/*
 * Exercises the Settings screen's Google Drive sign-in, backup, restore and sign-out against a
 * Drive folder kept in a per-test temporary directory. Each test gets a fresh SettingsScreen
 * before it runs, and that screen is closed afterwards. Tests seed entries through the shared test
 * kit, open the screen, sign in and trigger a job by its view id. They then read the Drive
 * folders, the zip and the entry store back to check what was written or restored.
 */
package diary.fragments;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.identity.LocalGoogleAccount;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import diary.ObjectBoxAvailable;
import diary.TestKit.SettingsScreen;
import diary.activities.MyBaseActivity;
import diary.R;
import diary.modal.DiaryBackUp;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.plus.plus.Constants;

/** The Google Drive jobs of the Settings screen (issue 9) against the Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private SettingsScreen screen;

    @Before
    public void start() throws IOException {
        // The Drive contents live under tmp's "drive" folder, so each test starts with no folders
        // or zips, and TemporaryFolder deletes them afterwards.
        screen = new SettingsScreen(tmp.newFolder("drive").toPath());
    }

    @After
    public void stop() {
        screen.close();
        // The sign-in test sets this property; clearing it here keeps the next test from
        // inheriting that account.
        System.clearProperty("signin.email");
    }

    @Test
    public void signInShowsTheAccountAndKeepsItInConstants() {
        // The test expects the signed-in account to carry exactly this e-mail, both in Constants
        // and on screen.
        System.setProperty("signin.email", "writer@example.org");
        screen.open().signIn();

        // Signing in does three things checked here: it stores the address, shows it, and turns
        // backup on, which makes the backup/restore row visible.
        assertEquals("writer@example.org", Constants.getEmailAddress());
        assertEquals("writer@example.org", ((TextView) screen.view(R.id.emailId)).getText().toString());
        assertTrue(Constants.isBackupEnabled());
        assertEquals(View.VISIBLE, screen.view(R.id.backupLL).getVisibility());
    }

    @Test
    public void backupPutsEveryEntryWithItsTagsAndCategoryInTheZipAndASecondBackupUpdatesIt() throws IOException {
        long may3 = day(2024, 5, 3);
        // The arguments map onto the backup fields as this test reads them. 1 becomes dMood, the
        // next 1 becomes dExtraInt2, "health" becomes the category in dExtraString2, and the
        // remaining names become tags in dExtraString1.
        long walk = entry("Walk", "By the river", may3, 1, 1, "health", "walk", "river");
        long call = entry("Call", "Mum rang", may3, 2, 0, "personal", "family");
        screen.open().signIn();

        screen.run(R.id.backupDiary);
        File folder = single(screen.folders());
        File zip = single(screen.zips(folder.getId()));
        Map<String, DiaryBackUp> entries = screen.readZip(zip.getId());
        // Each entry becomes one JSON file named date_id.json, for example may3 + "_" + walk +
        // ".json". Both entries share May 3, so only the id keeps their file names apart.
        assertEquals(Set.of(may3 + "_" + walk + ".json", may3 + "_" + call + ".json"), entries.keySet());
        DiaryBackUp w = entries.get(may3 + "_" + walk + ".json");
        assertEquals("Walk|By the river|" + may3 + "|1|1", w.getdTitle() + "|" + w.getdMessage() + "|" + w.getdDate() + "|" + w.getdMood() + "|" + w.getdExtraInt2());
        // Tags come back comma-joined in dExtraString1; their order is not asserted, so they are
        // compared as a set.
        assertEquals(Set.of("walk", "river"), new HashSet<>(Arrays.asList(w.getdExtraString1().split(","))));
        assertEquals("health", w.getdExtraString2());
        DiaryBackUp c = entries.get(may3 + "_" + call + ".json");
        // The call entry has a single tag, so dExtraString1 is just "family", and its category
        // "personal" sits in dExtraString2.
        assertEquals("family|personal", c.getdExtraString1() + "|" + c.getdExtraString2());

        long later = entry("Train", "To the coast", day(2024, 5, 4), 0, 0, "travel");
        // A second backup after adding a third entry must reuse the same folder and the same zip
        // file id, not add new ones, and that zip then holds all 3 entries.
        screen.run(R.id.backupDiary);
        assertEquals(folder.getId(), single(screen.folders()).getId());
        File updated = single(screen.zips(folder.getId()));
        assertEquals(zip.getId(), updated.getId());
        assertTrue(screen.readZip(updated.getId()).containsKey(day(2024, 5, 4) + "_" + later + ".json"));
        assertEquals(3, screen.readZip(updated.getId()).size());
    }

    @Test
    public void restoreIntoAFreshStoreBringsBackEntriesTagsAndCategoriesWithSameDayEntries() {
        long may3 = day(2024, 5, 3);
        entry("Walk", "By the river", may3, 1, 1, "health", "walk", "river");
        entry("Call", "Mum rang", may3, 2, 0, "personal", "family");
        entry("Train", "To the coast", day(2024, 5, 4), 0, 0, "travel");
        screen.open().signIn();
        screen.run(R.id.backupDiary);
        List<String> before = screen.describeEntries();

        // Emptying the whole store stands in for a fresh install before restoring from the zip
        // just written.
        store().removeAllObjects();
        screen.run(R.id.restoreDiary);

        assertEquals(3, before.size());
        // The restored entries must describe exactly as before, including both entries of May 3,
        // and MESSAGE_RESTORE must have been broadcast as the done signal.
        assertEquals(before, screen.describeEntries());
        assertTrue(screen.broadcasts.contains(Constants.MESSAGE_RESTORE));
    }

    @Test
    public void restoreOverTheStoredEntriesCountsEachTagOnce() {
        entry("Beach", "Swim", day(2024, 6, 1), 0, 0, "travel", "sea");
        screen.open().signIn();
        screen.run(R.id.backupDiary);

        // Restoring while the same entry is still stored must not count its tag twice or duplicate
        // rows: "sea" keeps 1 use, and one tag and one category ("travel") remain.
        screen.run(R.id.restoreDiary);

        assertEquals(1, tags().createOrGetTag("sea").getUsageCount());
        assertEquals(1, store().boxFor(DiaryTag.class).count());
        assertEquals(1, store().boxFor(DiaryCategory.class).count());
    }

    @Test
    public void signOutClearsTheAccountAndBackupAsksForSignInAgain() {
        screen.open().signIn();
        assertTrue(LocalGoogleAccount.of(screen.app).isSignedIn());

        screen.click(R.id.signOut);
        // Confirms the sign-out question; the test then expects a success message, no account,
        // backup off with its switch unchecked, and the backup row gone.
        answerDialog(true);
        assertTrue(screen.showsSuccess());
        assertFalse(LocalGoogleAccount.of(screen.app).isSignedIn());
        assertFalse(Constants.isBackupEnabled());
        assertFalse(((CompoundButton) screen.view(R.id.backupSwitch)).isChecked());
        assertEquals(View.GONE, screen.view(R.id.backupLL).getVisibility());

        // With no account, tapping the backup switch opens the backup-and-restore dialog instead
        // of turning backup on.
        screen.click(R.id.backupSwitch);
        assertEquals(screen.app.getString(R.string.backup_and_restore), dialogTitle());
    }

    @Test
    public void restoreWithNothingOnDriveEndsDoneWithAnEmptyBackupFolder() throws IOException {
        screen.open().signIn();

        // Restoring with no backup on Drive still broadcasts done. It leaves one backup folder
        // with no zip and an empty entry store.
        screen.run(R.id.restoreDiary);

        assertTrue(screen.broadcasts.contains(Constants.MESSAGE_RESTORE));
        assertTrue(screen.zips(single(screen.folders()).getId()).isEmpty());
        assertEquals(0, diaries().count());
    }

    /** A backup zip that doesn't open ends the restore without "Done" and keeps the stored entries. */
    @Test
    public void aRestoreWhoseZipDoesNotOpenKeepsTheEntries() throws IOException {
        entry("Walk", "By the river", day(2024, 5, 3), 1, 1, "health", "walk");
        // A file under the backup zip's name whose bytes are not a zip is uploaded into a new
        // folder before sign-in, so the restore finds it.
        screen.upload(screen.createFolder(), SettingsScreen.ZIP, "application/zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        screen.open().signIn();
        List<String> before = screen.describeEntries();

        // After the failed restore, the stored entries and the walk tag's single use must be
        // unchanged.
        screen.runUntilClosed(R.id.restoreDiary);

        assertEquals(before, screen.describeEntries());
        assertEquals(1, tags().createOrGetTag("walk").getUsageCount());
    }

    /** With Google Drive out of reach, the backup's progress dialog closes and the backup ends. */
    @Test
    public void aBackupThatCannotReachDriveEnds() {
        entry("Walk", "By the river", day(2024, 5, 3), 1, 1, "health", "walk");
        screen.open().signIn();
        // Drive goes down only after sign-in, so it is the backup job itself that cannot reach
        // Drive.
        screen.driveDown();

        screen.runUntilClosed(R.id.backupDiary);

        // The backing-up flag must be cleared once the failed backup ends.
        assertFalse(MyBaseActivity.backingup);
    }

    /**
     * Asserts the list has exactly one element and returns it, so folder and zip lookups fail if a
     * job leaves none or a duplicate.
     */
    static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
