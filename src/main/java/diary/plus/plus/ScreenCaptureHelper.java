package diary.plus.plus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture of a view (the new PIN or pattern) as a PNG that can be shared.
 */
public class ScreenCaptureHelper {
    /** Returns the shareable Uri of the PNG, or null when the view cannot be drawn or saved. */
    public static Uri takeScreenshot(Activity activity, View view, String fileName) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Constants.getThemePrimaryColor());
        view.draw(canvas);
        File dir = new File(activity.getFilesDir(), "screenshots");
        File file = new File(dir, fileName);
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return null;
        }
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }
}
