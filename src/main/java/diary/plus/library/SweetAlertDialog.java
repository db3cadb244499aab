/*
 * Keeps every setting in fields, so it can be configured before its views exist. Each setter
 * stores its value and, once onCreate has found the views, applies it at once. onCreate replays
 * all stored values onto the inflated layout. The alert type decides which icon frame shows,
 * whether the confirm button shows and whether the ProgressHelper spins. changeAlertType
 * re-applies the type with icon animations.
 */
package diary.plus.library;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's alert dialog: a title, an optional message, a confirm and an optional cancel button,
 * and an icon that depends on the alert type (none, error cross, success tick, warning sign or a
 * spinning progress wheel). Setters return the dialog so calls can be chained; they may be called
 * before or after show(). A button without a listener closes the dialog.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Values other than 1, 2, 3 and 5 fall to the default branch of applyAlertType and show no
     * icon, as NORMAL_TYPE does.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    private final ProgressHelper progressHelper;

    private int alertType;
    private String titleText;
    private String contentText;
    private boolean showContent;
    private String confirmText;
    private String cancelText;
    private boolean showCancel;
    /**
     * An Integer so that null can mean no colour was given; the confirm button then keeps the tint
     * from the layout.
     */
    private Integer themeColor;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;

    private TextView titleTextView;
    private TextView contentTextView;
    private Button confirmButton;
    private Button cancelButton;
    private View errorFrame;
    private View errorX;
    private View successFrame;
    private View successTick;
    private View warningFrame;
    private View progressFrame;

    public SweetAlertDialog(Context context, int alertType) {
        super(context, R.style.alert_dialog);
        setCancelable(true);
        // The back key cancels the dialog, but a touch outside does not.
        setCanceledOnTouchOutside(false);
        this.alertType = alertType;
        progressHelper = new ProgressHelper(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);

        titleTextView = findViewById(R.id.title_text);
        contentTextView = findViewById(R.id.content_text);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        errorFrame = findViewById(R.id.error_frame);
        errorX = findViewById(R.id.error_x);
        successFrame = findViewById(R.id.success_frame);
        successTick = findViewById(R.id.success_tick);
        warningFrame = findViewById(R.id.warning_frame);
        progressFrame = findViewById(R.id.progress_dialog);
        // Hands the wheel to ProgressHelper, which applies any colour or spin state set before
        // this point.
        progressHelper.setProgressWheel(findViewById(R.id.progressWheel));

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The replay order matters. setContentText with non-null text sets showContent to true, so
        // content with text is shown after onCreate even after an earlier showContentText(false).
        // Null values leave the layout's own texts.
        setTitleText(titleText);
        setContentText(contentText);
        showContentText(showContent);
        setConfirmText(confirmText);
        setCancelText(cancelText);
        // false shows the first icon without animation. This also applies the stored showCancel
        // through showCancelButton.
        applyAlertType(false);
        // Runs after the type is applied and is a no-op while no colour has been given.
        applyThemeColor();
    }

    /**
     * Switches the icon and the buttons to another alert type, with the icon's animation.
     */
    public void changeAlertType(int alertType) {
        this.alertType = alertType;
        applyAlertType(true);
    }

    /**
     * Same as {@link #changeAlertType(int)}, and colours the confirm button and the progress wheel
     * with the given colour (the icons keep their own colours).
     */
    public void changeAlertType(int alertType, int color) {
        // The colour is stored first so the applyThemeColor call after the type switch can tint
        // the button. The helper keeps the bar colour even before the wheel exists.
        themeColor = color;
        progressHelper.setBarColor(color);
        changeAlertType(alertType);
        applyThemeColor();
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public SweetAlertDialog setTitleText(String text) {
        titleText = text;
        // Null text is stored but leaves the text on screen unchanged.
        if (titleTextView != null && text != null) {
            titleTextView.setText(text);
        }
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        contentText = text;
        // Non-null text also makes the message visible. Null text only clears the stored value.
        if (text != null) {
            showContentText(true);
            if (contentTextView != null) {
                contentTextView.setText(text);
            }
        }
        return this;
    }

    public SweetAlertDialog showContentText(boolean show) {
        showContent = show;
        if (contentTextView != null) {
            contentTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirmText = text;
        if (confirmButton != null && text != null) {
            confirmButton.setText(text);
        }
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancelText = text;
        if (cancelButton != null && text != null) {
            cancelButton.setText(text);
        }
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        showCancel = show;
        if (cancelButton != null) {
            // A progress dialog never shows the cancel button, but the request stays in
            // showCancel, so applyAlertType brings the button back after a switch to another type.
            cancelButton.setVisibility(show && alertType != PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // This dialog is the click listener for both buttons, so the view id tells them apart.
        if (v.getId() == R.id.confirm_button) {
            if (confirmClickListener != null) {
                // With a listener set, the dialog stays open unless the listener closes it.
                confirmClickListener.onClick(this);
            } else {
                dismiss();
            }
        } else if (v.getId() == R.id.cancel_button) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(this);
            } else {
                // cancel() also fires the Dialog's OnCancelListener, which the dismiss() on the
                // confirm path does not.
                cancel();
            }
        }
    }

    /**
     * Shows the frame of the current type and hides the others. The progress type has no buttons.
     */
    private void applyAlertType(boolean animate) {
        // confirmButton is null until onCreate has run, and onCreate applies the stored alertType
        // itself.
        if (confirmButton == null) {
            // not created yet; onCreate applies the type
            return;
        }
        View[] frames = {errorFrame, successFrame, warningFrame, progressFrame};
        // Every frame and icon animation is reset before one frame is shown, so switching types
        // leaves only the new icon and stops any running animation.
        for (View frame : frames) {
            frame.clearAnimation();
            frame.setVisibility(View.GONE);
        }
        errorX.clearAnimation();
        successTick.clearAnimation();
        // Shown again because a previous progress type may have hidden it.
        confirmButton.setVisibility(View.VISIBLE);
        showCancelButton(showCancel);

        switch (alertType) {
            case ERROR_TYPE:
                errorFrame.setVisibility(View.VISIBLE);
                if (animate) {
                    errorFrame.startAnimation(loadAnimation(R.anim.error_frame_in));
                    errorX.startAnimation(loadAnimation(R.anim.error_x_in));
                }
                break;
            case SUCCESS_TYPE:
                successFrame.setVisibility(View.VISIBLE);
                if (animate) {
                    successFrame.startAnimation(loadAnimation(R.anim.success_mask_layout));
                    successTick.startAnimation(loadAnimation(R.anim.success_bow_roate));
                }
                break;
            case WARNING_TYPE:
                warningFrame.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_TYPE:
                progressFrame.setVisibility(View.VISIBLE);
                // The progress type hides the confirm button, and showCancelButton has already
                // hidden cancel for this type, so the dialog has no buttons.
                confirmButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The wheel is stopped for every non-progress type, so it does not keep spinning inside a
        // hidden frame after a switch.
        if (alertType == PROGRESS_TYPE) {
            progressHelper.spin();
        } else {
            progressHelper.stopSpinning();
        }
    }

    private void applyThemeColor() {
        // Before onCreate there is no button to tint; onCreate calls this again.
        if (themeColor != null && confirmButton != null) {
            confirmButton.setBackgroundTintList(ColorStateList.valueOf(themeColor));
        }
    }

    private Animation loadAnimation(int animId) {
        return AnimationUtils.loadAnimation(getContext(), animId);
    }
}
