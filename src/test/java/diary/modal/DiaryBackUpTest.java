/*
 * Checks that a DiaryBackUp survives a Gson round trip, with all ten field names present as JSON
 * keys, since backup and restore exchange this JSON. The quotes, newline and non-ASCII mark in the
 * text test the escaping. Comparing the re-serialised JSON compares every field without relying on
 * equals.
 */
package diary.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The entry JSON that backup writes and restore reads. */
public class DiaryBackUpTest {
    @Test
    public void diaryBackUpSurvivesTheJsonRoundTripUnderItsFieldNames() {
        DiaryBackUp entry = new DiaryBackUp(7, "Tea \"time\"", "Line 1\nLine 2 ✓", 1714694400000L, 3, false, 2, 1, "work,home", "travel");

        String json = new Gson().toJson(entry);
        DiaryBackUp back = new Gson().fromJson(json, DiaryBackUp.class);

        for (String field : new String[]{"boxid", "dTitle", "dMessage", "dDate", "dMood", "dDeleted", "dExtraInt1", "dExtraInt2", "dExtraString1", "dExtraString2"}) {
            assertTrue(field, json.contains("\"" + field + "\":"));
        }
        assertEquals(new Gson().toJson(entry), new Gson().toJson(back));
        assertEquals("Line 1\nLine 2 ✓", back.getdMessage());
    }
}
