/*
 * Restores backups through the settings screen into the local ObjectBox store and checks the rules
 * that restore keeps. One test uploads a zip of entries in an older JSON layout, with tags and
 * category in dExtraString1 and dExtraString2, and reads them back through the compatibility
 * helpers. The other test uploads one entry twice and a different entry with the same date, and
 * expects only the exact copy to be skipped. Each test builds a SettingsScreen over a temporary
 * folder, uploads files, opens the screen and signs in, then runs the restore menu item. The
 * @After method closes the screen.
 */
package diary.fragments;

import static diary.TestKit.categories;
import static diary.TestKit.diaries;
import static diary.TestKit.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import diary.ObjectBoxAvailable;
import diary.TestKit.SettingsScreen;
import diary.R;
import diary.modal.CategoryCompatibilityHelper;
import diary.modal.Diary;
import diary.modal.TagCompatibilityHelper;

/** The rules restore rests on: old backups, duplicates. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until a test builds it, so stop closes a screen only if one was opened.
     */
    private SettingsScreen screen;

    @After
    public void stop() {
        if (screen != null) screen.close();
    }

    @Test
    public void anOldBackupReadsBackThroughTheCompatibilityHelpers() throws IOException {
        screen = new SettingsScreen(tmp.newFolder("drive").toPath());
        String folder = screen.createFolder();
        Map<String, String> old = new LinkedHashMap<>();
        // The tag string has a blank item between commas; the assertions expect it dropped, giving
        // [work, home], and expect the category "travel".
        old.put("1_1.json", "{\"dTitle\":\"Tagged\",\"dMessage\":\"m\",\"dDate\":1,\"dMood\":2,\"dExtraString1\":\"work, ,home\",\"dExtraString2\":\"travel\"}");
        // An entry without the extra fields must come back with an empty tag list and a null
        // category.
        old.put("2_2.json", "{\"dTitle\":\"Plain\",\"dMessage\":\"before tags existed\",\"dDate\":2,\"dMood\":4}");
        screen.upload(folder, SettingsScreen.ZIP, "application/zip", SettingsScreen.zipOf(old));
        screen.open().signIn();

        screen.run(R.id.restoreDiary);

        TagCompatibilityHelper tags = new TagCompatibilityHelper(diaries(), tags());
        CategoryCompatibilityHelper categories = new CategoryCompatibilityHelper(diaries(), categories());
        Diary tagged = byTitle("Tagged"), plain = byTitle("Plain");
        assertEquals(List.of("work", "home"), tags.loadTags(tagged.getBoxid()));
        assertEquals("travel", categories.loadCategory(tagged.getBoxid()));
        assertEquals(List.of(), tags.loadTags(plain.getBoxid()));
        assertNull(categories.loadCategory(plain.getBoxid()));
    }

    @Test
    public void restoreSkipsOnlyRealDuplicatesNotSecondEntriesOfTheSameDay() throws IOException {
        screen = new SettingsScreen(tmp.newFolder("drive").toPath());
        String folder = screen.createFolder();
        // Both entries have the same date, 1714694400000 ms, so a duplicate cannot be judged by
        // date alone.
        String walk = "{\"dTitle\":\"Walk\",\"dMessage\":\"By the river\",\"dDate\":1714694400000,\"dMood\":1}";
        String call = "{\"dTitle\":\"Call\",\"dMessage\":\"Mum rang\",\"dDate\":1714694400000,\"dMood\":2}";
        // walk is uploaded twice under the same file name; restore must keep one copy of it and
        // still keep call.
        for (String json : new String[]{walk, call, walk}) {
            screen.upload(folder, "entry.json", "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
        screen.open().signIn();

        screen.run(R.id.restoreDiary);

        List<String> titles = new ArrayList<>();
        for (Diary d : diaries().getAll()) titles.add(d.getdTitle());
        // A null comparator means natural order, so the check does not depend on the order the
        // store returns.
        titles.sort(null);
        assertEquals(List.of("Call", "Walk"), titles);
    }

    /**
     * Throws instead of returning null, so a missing entry fails with its title in the message.
     */
    private Diary byTitle(String title) {
        for (Diary d : diaries().getAll()) if (title.equals(d.getdTitle())) return d;
        throw new AssertionError("no entry " + title);
    }
}
