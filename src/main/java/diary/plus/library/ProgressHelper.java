/*
 * Keeps the wanted bar colour and spinning state for a SweetAlertDialog's ProgressWheel, so they
 * can be set before the dialog's onCreate has found the wheel. setProgressWheel then applies them,
 * and later calls go straight through to the wheel as well.
 */
package diary.plus.library;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * Holds the look of the progress wheel of a {@link SweetAlertDialog}. Values set before the
 * dialog is shown are kept and applied once the wheel exists.
 */
public class ProgressHelper {

    private ProgressWheel progressWheel;
    private int barColor;
    /**
     * Starts true, so a wheel attached before any spin or stopSpinning call is set spinning.
     */
    private boolean spinning = true;

    ProgressHelper(Context context) {
        // The default bar colour comes from the library's blue_btn_bg_color resource.
        barColor = ContextCompat.getColor(context, R.color.blue_btn_bg_color);
    }

    void setProgressWheel(ProgressWheel progressWheel) {
        this.progressWheel = progressWheel;
        if (progressWheel != null) {
            progressWheel.setBarColor(barColor);
            // The state is changed only when the wheel differs from the wanted one, so a wheel
            // that is already spinning is not restarted.
            if (spinning && !progressWheel.isSpinning()) {
                progressWheel.spin();
            } else if (!spinning && progressWheel.isSpinning()) {
                progressWheel.stopSpinning();
            }
        }
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        if (progressWheel != null) {
            progressWheel.setBarColor(barColor);
        }
    }

    void spin() {
        spinning = true;
        if (progressWheel != null && !progressWheel.isSpinning()) {
            progressWheel.spin();
        }
    }

    void stopSpinning() {
        spinning = false;
        if (progressWheel != null && progressWheel.isSpinning()) {
            progressWheel.stopSpinning();
        }
    }
}
