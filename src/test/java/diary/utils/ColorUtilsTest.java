package diary.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    /** The dark variant of a picked theme colour: each channel at 80 %, always opaque. */
    @Test
    public void darkerColourScalesEachChannel() {
        assertEquals(0xFFA08028, ColorUtils.darkenColor(0xFFC8A032));
        assertEquals(0xFF000000, ColorUtils.darkenColor(0xFF000000));
        assertEquals(0xFFCCCCCC, ColorUtils.darkenColor(0x80FFFFFF));
    }
}
