/*
 * Drives the colour-and-style screen over a Home started by the Before method, and checks each
 * choice twice: in the stored Constants value and in the views that read it later. Home and style
 * controllers are kept in fields so back can return to that same Home and so a test can replace
 * the style screen. editor builds a new editor each time, so it shows whatever style is stored at
 * that moment.
 */
package diary.activities;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.activities.patterns.PatternUtils;
import diary.fragments.HomeFragment;
import diary.fragments.SettingsFragment;
import diary.plus.plus.Constants;
import diary.utils.ColorUtils;

/**
 * Colour and style, opened from Settings: each pick is stored and shows on Home when you return,
 * in the editor and on the lock screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorStyleActivityTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private ActivityController<HomeActivity> home;
    private ActivityController<ColorStyleActivity> style;

    @Before
    public void openColourAndStyle() {
        home = home();
        View settings = fragment(home.get(), SettingsFragment.class).getView();
        style = openOver(home, settings.findViewById(R.id.color_and_style), ColorStyleActivity.class);
    }

    private View find(int id) {
        return style.get().findViewById(id);
    }

    /** Back to Home; returns the message of the sample entry in its list. */
    private TextView backHomeToTheSampleEntry() {
        back(style, home);
        RecyclerView list = fragment(home.get(), HomeFragment.class).getView().findViewById(R.id.diaryRecyclerView);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.diaryMessage);
    }

    /** The editor as the + button opens it. */
    private AddDiaryActivity editor() {
        // Each call builds a new editor instance with the reorder-to-front flag, so it applies the
        // style stored when it is created.
        Intent add = new Intent(home.get(), AddDiaryActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        AddDiaryActivity editor = Robolectric.buildActivity(AddDiaryActivity.class, add).setup().get();
        idle();
        return editor;
    }

    private TextView editorText() {
        return editor().findViewById(R.id.addDiaryMessage);
    }

    private static int background(View view) {
        // Throws ClassCastException when the background is not a plain colour, such as a pattern
        // bitmap, so only use it where a solid colour is expected.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void pickedThemeColourShowsOnHomeTheEditorAndTheLockScreen() {
        // Swatches are found by the colour tag they carry; one click stores the primary colour and
        // its darkened form as the dark colour.
        View swatch = find(R.id.color_and_style_layout).findViewWithTag("#4CAF50");
        swatch.performClick();
        // The tag's colour with full alpha, as getThemePrimaryColor returns it.
        int green = 0xFF4CAF50;
        assertEquals(green, Constants.getThemePrimaryColor());
        assertEquals(ColorUtils.darkenColor(green), Constants.getThemePrimaryDarkColor());

        back(style, home);
        assertEquals(green, background(home.get().findViewById(R.id.toolbar)));
        assertEquals(ColorUtils.darkenColor(green), background(home.get().findViewById(R.id.tabs)));
        assertEquals(green, background(editor().findViewById(R.id.addDiary_content)));
        // The lock screen is built with no intent at all and still shows the stored theme colour.
        PinLockActivity lock = Robolectric.buildActivity(PinLockActivity.class).setup().get();
        assertEquals(green, background(lock.findViewById(R.id.pinLockRelativeLayout)));
    }

    @Test
    public void pickedTextColourShowsOnHomeAndInTheEditor() {
        find(R.id.textColorPicker).performClick();
        idle();
        // The text colour picker is the latest dialog; its wheel view is found inside the dialog's
        // window.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = findView(picker.getWindow().getDecorView(), ColorPickerView.class);
        // The left end of the lightness bar under the wheel: black.
        tap(wheel, 0, wheel.getHeight() - wheel.getPaddingBottom() - 2);
        // The positive button confirms the pick, after which the stored text colour is black.
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        int black = 0xFF000000;
        assertEquals(black, Constants.getThemeTextColor());

        assertEquals(black, backHomeToTheSampleEntry().getCurrentTextColor());
        assertEquals(black, editorText().getCurrentTextColor());
    }

    @Test
    public void pickedFontShowsOnHomeAndInTheEditor() {
        find(R.id.textFontPicker).performClick();
        idle();
        RecyclerView fonts = ShadowDialog.getLatestDialog().findViewById(R.id.fontRecyclerView);
        // Rows are matched by their text among the children laid out now; cairoRow stays null when
        // Cairo is not among them, and the tap below then throws.
        View cairoRow = null;
        for (int i = 0; i < fonts.getChildCount(); i++) {
            TextView row = fonts.getChildAt(i).findViewById(R.id.spinnerItem);
            if ("Cairo".contentEquals(row.getText())) cairoRow = fonts.getChildAt(i);
        }
        // A touch at the row's position rather than performClick, so the list's own touch handling
        // selects it; the font is then stored under the lower-case name.
        tap(fonts, cairoRow.getX() + 10, cairoRow.getY() + cairoRow.getHeight() / 2f);
        assertEquals("cairo", Constants.getThemeFont());

        android.graphics.Typeface cairo = ResourcesCompat.getFont(style.get(), R.font.cairo);
        assertEquals(cairo, backHomeToTheSampleEntry().getTypeface());
        assertEquals(cairo, editorText().getTypeface());
    }

    @Test
    public void fontSizeButtonsChangeTheTextOnHomeAndInTheEditor() {
        // Two increases and one decrease end at progress 5, so the starting progress is 4.
        // Progress 5 gives 17sp text on Home and in the editor.
        find(R.id.fontIncrease).performClick();
        find(R.id.fontIncrease).performClick();
        find(R.id.fontDecrease).performClick();
        assertEquals(5, Constants.getThemeFontProgress());
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, style.get().getResources().getDisplayMetrics());

        assertEquals(px, backHomeToTheSampleEntry().getTextSize(), 0.01f);
        assertEquals(px, editorText().getTextSize(), 0.01f);
    }

    @Test
    public void linedPaperIsKeptForTheEditor() {
        // The switch stores the lined-paper setting, and the editor's message view then becomes a
        // LinedEditText.
        find(R.id.showLinedTextSwitch).performClick();
        assertTrue(Constants.getShowLineForTextArea());

        back(style, home);
        assertTrue(editorText() instanceof AddDiaryActivity.LinedEditText);
        // Back has closed the earlier style screen, so a new one is built to show the switch is
        // restored from the stored value.
        style = Robolectric.buildActivity(ColorStyleActivity.class).setup();
        assertTrue(((android.widget.CompoundButton) find(R.id.showLinedTextSwitch)).isChecked());
    }

    @Test
    public void pickedPatternShowsBehindHomeAndTheEditor() {
        RecyclerView patterns = (RecyclerView) find(R.id.pattern_recycler_view);
        // Rebinding the holder first shown at position 0 to position 3 must leave its thumbnail
        // with no top padding and no drawable set. Binding 0 again restores that cell before
        // position 3 is tapped.
        RecyclerView.ViewHolder none = patterns.findViewHolderForAdapterPosition(0);
        RecyclerView.Adapter adapter = patterns.getAdapter();
        adapter.bindViewHolder(none, 3); // a scroll hands the no-pattern cell to a pattern
        ImageView cell = none.itemView.findViewById(R.id.thumbnail);
        assertEquals(0, cell.getPaddingTop());
        assertNull(cell.getDrawable());
        adapter.bindViewHolder(none, 0);
        patterns.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.thumbnail).performClick();
        // The pattern's name, looked up by the same index, is what gets stored.
        String name = PatternUtils.getPatterns().get(3).getPatternName();
        assertEquals(name, Constants.getThemePattern());

        back(style, home);
        // After a pattern is picked, backgrounds become bitmaps instead of plain colours.
        assertTrue(home.get().findViewById(R.id.container).getBackground() instanceof BitmapDrawable);
        View around = editor().findViewById(R.id.addDiaryRL);
        assertTrue(around.getBackground() instanceof BitmapDrawable);
        // the content leaves a border of the pattern around it
        View content = around.findViewById(R.id.addDiary_content);
        assertTrue(content.getLeft() > 0 && content.getTop() > 0 && content.getRight() < around.getWidth());
    }
}
