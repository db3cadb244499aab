/*
 * Runs the settings screen. It ties the PIN, pattern, fingerprint, reminder, sneak-peek and backup
 * switches to shared preferences and Constants, and drives backup and restore of diaries through
 * Google Drive. A backup or restore request goes through several steps: signIn, then Drive-scope
 * authorization (possibly via the consent screen, whose result returns in onActivityResult), then
 * a Drive client built from the access token, then onDriveClientReady. From there the code finds
 * or creates the backup folder and either uploads a zip of JSON entries or downloads and unpacks
 * one. The operation field and backupRestoreDriveId carry state across these asynchronous
 * callbacks. MyBaseActivity.backingup and restoring stay raised while a run is in progress.
 */
package diary.fragments;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.chip.Chip;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import diary.R;
import diary.activities.ColorStyleActivity;
import diary.activities.HomeActivity;
import diary.activities.MyBaseActivity;
import diary.activities.PatternCollectionSteps;
import diary.activities.PinCollectionSteps;
import diary.activities.RateMeActivity;
import diary.activities.pictures.PicturesActivity;
import diary.custom.GooglePlayServiceUtil;
import diary.fragments.basefragments.PermissionFragment;
import diary.modal.Action;
import diary.modal.ActionHelper;
import diary.modal.Category;
import diary.modal.Category_;
import diary.modal.Diary;
import diary.modal.DiaryBackUp;
import diary.modal.DiaryCategory;
import diary.modal.DiaryCategory_;
import diary.modal.DiaryTag;
import diary.modal.DiaryTag_;
import diary.modal.Diary_;
import diary.modal.Tag;
import diary.modal.Tag_;
import diary.notification.AlarmReceiver;
import diary.notification.MyAlarmManager;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implements the time picker's callback for the reminder time. It also implements the dialog
 * dismiss and cancel listeners that reset timePickerShown, and the spinner listener that stores
 * the sneak-peek attempt choice. OnSneakPeekPermissionGranted and OnSneakPeekPermissionDenied,
 * overridden below, are callbacks from PermissionFragment.
 */
public class SettingsFragment extends PermissionFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "SettingsFragment";
    /**
     * The Drive folder name that createFolderWithCheck looks up and createFolder creates. Every
     * backup zip is placed inside it, and every restore reads from it.
     */
    private static final String DIARY_FOLDER = "Diary++__BACKUP__DO_NOT_DELETE";
    /**
     * Name of the zip both as written locally in the temp folder and as stored in Drive;
     * backupInit and restoreInit both search the folder for this exact name.
     */
    private static final String DIARY_ZIP_TO_UPLOAD = "DIARY++__BACKUP__DO_NOT_DELETE.zip";
    /**
     * Local name for the zip fetched during restore, kept apart from the upload name so both can
     * sit in the temp folder; cleanTempFolder deletes both.
     */
    private static final String DIARY_ZIP_DOWNLOADED = "DIARY++__BACKUP__DOWNLOADED.zip";
    private static final String DIARY_TEMP_FOLDER = "DIARY_TEMP_FOLDER";
    /**
     * Handled in the REQUEST_AUTHORIZE case of onActivityResult, which reads the access token from
     * the returned intent.
     */
    private static final int REQUEST_AUTHORIZE = 5005; // Unique request code for authorization flow
    /**
     * Passed as the server client id of the Google ID option in startSignInFlow.
     */
    private static final String YOUR_SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    // Credential Manager for Google Sign-In
    private CredentialManager credentialManager;
    /**
     * Stays null until createFolderWithCheck or createFolder stores the backup folder's id. It is
     * then the parent for the zip lookups, the zip upload and the per-file listing in MyAsyncTask.
     */
    private String backupRestoreDriveId = null;
    /**
     * Built anew in initializeDriveClientWithAccessToken each time an access token arrives; every
     * Drive call below goes through it.
     */
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Preference file that the lock, sneak-peek and reminder switches write into through editor;
     * onActivityResult reads the PIN and pattern flags back from it.
     */
    private SharedPreferences sharedPref;
    /**
     * One editor shared by all listeners; each listener calls commit, so its writes are on disk
     * before it returns.
     */
    private SharedPreferences.Editor editor;
    /**
     * Created once per view in prepareView and reused for every reminder-time pick; applyTheme
     * recolors it.
     */
    private TimePickerDialog timePicker;

    private Chip notificationTime;
    private Spinner sneakPeekSpinner;
    private SwitchCompat lockSwitch;
    private SwitchCompat fingerPrintLockSwitch;
    private SwitchCompat patternLockSwitch;
    private SwitchCompat notificationSwitch;
    private SwitchCompat backupSwitch;
    private SwitchCompat sneakPeekSwitch;
    private RelativeLayout notificationLL;
    private RelativeLayout lockLL;
    private RelativeLayout patternLockLL;
    private LinearLayout backupLL;
    private RelativeLayout backupSignoutLL;
    private Chip signOut;
    private Button backup;
    private Button restore;
    private Button sneakPeekViewPictures;
    private LinearLayout sneakPeekLL;

    // Tag Management UI Components
    private TextView tagStatsLabel;
    private Chip tagStatsValue;
    private Button viewAllTagsButton;
    private Button mergeTagsButton;
    private Button cleanupTagsButton;

    // Helper classes
    private SettingsFragmentTagManagementHelper tagManagementHelper;

    /**
     * Set by signIn and startSignInFlow and read after the Drive client is ready. BACKUP and
     * RESTORE start their runs there, while NONE only signs in and shows the account.
     */
    private OPERATION operation = OPERATION.NONE;

    /**
     * sweetAlertDialog holds whichever prompt was shown last; backupDialog and restoreDialog are
     * the progress dialogs that later turn into success dialogs. onDestroy dismisses all three.
     */
    private SweetAlertDialog sweetAlertDialog, backupDialog, restoreDialog;
    /**
     * Theme color captured when the view is built; onResume compares it with the current value to
     * notice a change made in ColorStyleActivity.
     */
    private int currentTheme;
    /** How many of the per-file restore reads have finished, failed ones included. */
    private int restoreReadsDone;
    /**
     * Attached to the spinner in applyTheme, not in prepareSpinner where it is built.
     */
    private CustomSpinnerAdapter customAdapter;
    private TextView emailId;

    /**
     * Guards the reminder chip against opening the picker twice; onDismiss and onCancel clear it
     * again.
     */
    private boolean timePickerShown;
    private ActionHelper actionHelper;
    private Chip pinEdit;
    private Chip changePattern;

    /**
     * Request code of collectPin; onActivityResult settles the PIN switch from the stored flag
     * when this code returns.
     */
    private final int MY_REQUEST_CODE = 999;
    /**
     * Request code of collectPattern, handled like the PIN code but against the pattern flag.
     */
    private final int MY_PATTERN_REQUEST_CODE = 998;
    /**
     * Box of diaries used for the backup count, the zip, restore inserts and the duplicate check.
     */
    private Box<Diary> diaryBox;

    // Broadcast receiver for tag data changes
    private final BroadcastReceiver tagDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action added to the filter in onResume; the receiver is registered there
            // and removed in onPause, so stats refresh only while the screen is resumed.
            if ("diary.fragments.TAG_DATA_CHANGED".equals(intent.getAction())) {
                // Refresh tag statistics when data changes
                if (tagManagementHelper != null) {
                    tagManagementHelper.refreshTagStatistics();
                }
            }
        }
    };

    // Permission launcher for notifications
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // This launcher is a field initializer, so registerForActivityResult runs while
                // the fragment is constructed, as the API requires. The callback gets the user's
                // answer to the POST_NOTIFICATIONS request.
                if (isGranted) {
                    // Permission is granted. Continue the action or workflow in your
                    // app.
                    Log.d(TAG, "Notification permission granted by user.");
                    enableNotificationsAndScheduleAlarm();
                } else {
                    // Explain to the user that the feature is unavailable because the
                    // features requires a permission that the user has denied.
                    Log.d(TAG, "Notification permission denied by user.");
                    Toast.makeText(getContext(), getString(R.string.notification_permission_denied), Toast.LENGTH_LONG).show();
                    // Unchecking a checked switch also runs its listener, which hides the layout,
                    // cancels the reminder and writes false. The writes here cover the case where
                    // the switch or editor isn't set.
                    if (notificationSwitch != null) {
                        notificationSwitch.setChecked(false); // Turn off the switch
                    }
                    if (editor != null) {
                        editor.putBoolean("diary.plus.plus.notificationenabled", false);
                        editor.commit();
                    }
                    hideNotificationLL();
                }
            });

    /**
     * setHasOptionsMenu lets onOptionsItemSelected receive clicks; onCreateOptionsMenu adds
     * nothing, so the items come from the host's menu.
     */
    public SettingsFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // For the rate-me item this logs an event, opens RateMeActivity and asks the activity to
        // rebuild its menu; any other item goes to the superclass.
        if (item.getItemId() == R.id.rateme) {
            HomeActivity.logFBEvent(1006, "rate_me_settings");
            showRateMe();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRateMe() {
        startActivity(new Intent(getContext(), RateMeActivity.class));
    }

    /**
     * The steps run in a fixed order. The boxes and ActionHelper come first, because
     * showViewPicturesButton in prepareView uses actionHelper. Preferences come next, because the
     * listeners write through editor. prepareView then creates the views and the time picker that
     * applyTheme colors, so applyTheme has to come last.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // requireActivity throws if the fragment isn't attached, so this runs only with a host
        // activity.
        diaryBox = ((MyApp) requireActivity().getApplication()).getBoxStore().boxFor(Diary.class);
        Box<Action> actionBox = ((MyApp) requireActivity().getApplication()).getBoxStore().boxFor(Action.class);
        actionHelper = new ActionHelper(actionBox);
        if (getContext() == null) return null;
        // Initialize Credential Manager
        credentialManager = CredentialManager.create(requireContext());
        // Every preference this screen writes directly goes into this file through editor.
        sharedPref = getContext().getSharedPreferences("word.master.sharedPreferences", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Recorded before any theming so onResume can tell whether the theme changed while the
        // user was away.
        currentTheme = Constants.getThemePrimaryColor();
        prepareView(rootView);
        // Runs before applyDownloadableFont so fingerPrintLockSwitch is assigned before the font
        // callback touches it.
        setupFingerPrint(rootView);
        applyDownloadableFont();
        applyTheme();
        return rootView;
    }

    /**
     * Requests the downloadable font and, once it arrives, sets it on five switches. A failed
     * retrieval is ignored. A missing font resource only logs an event, and the switches keep
     * their default typeface.
     */
    private void applyDownloadableFont() {
        ResourcesCompat.FontCallback fontCallback = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                // When the font is fetched, apply the font to the switches.
                fingerPrintLockSwitch.setTypeface(typeface, Typeface.NORMAL);
                lockSwitch.setTypeface(typeface, Typeface.NORMAL);
                patternLockSwitch.setTypeface(typeface, Typeface.NORMAL);
                notificationSwitch.setTypeface(typeface, Typeface.NORMAL);
                backupSwitch.setTypeface(typeface, Typeface.NORMAL);
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        };
        try {
            // The Handler is made on the main thread here, so the callback runs on the main
            // thread, where the switches may be changed.
            if (getContext() != null) {
                // Now, fetch the Typeface using ResourcesCompat.
                ResourcesCompat.getFont(
                        getContext(),
                        R.font.ubuntu_light,
                        fontCallback,
                        new Handler()
                );
            }
        } catch (Resources.NotFoundException e) {
            HomeActivity.logFBEvent(7671, "font_not_found_settings_adfont");
        }
    }

    /**
     * Applies the current theme color to the picker, spinner and buttons. Both callers store the
     * current theme color in currentTheme just before calling, so the check below compares with a
     * fresh value.
     */
    private void applyTheme() {
        timePicker.setAccentColor(Constants.getThemePrimaryColor());
        timePicker.setCancelColor(Constants.getThemePrimaryColor());
        timePicker.setOkColor(Constants.getThemePrimaryColor());

        if (currentTheme != Constants.getThemePrimaryColor()) {
            sneakPeekSpinner.setAdapter(null);
            sneakPeekSpinner.setAdapter(customAdapter);
            customAdapter.notifyDataSetChanged();
        } else {
            sneakPeekSpinner.setAdapter(customAdapter);
        }
        // The stored allowed-attempts value serves as the spinner position, and onItemSelected
        // stores the chosen position back. The preference therefore holds an index into
        // Constants.ALLOWED_ATTEMPTS. For example, a stored 2 selects the third item.
        sneakPeekSpinner.setSelection(Constants.getAllowedAttempts());
        sneakPeekSpinner.setOnItemSelectedListener(this);
        showViewPicturesButton();
        backup.setTextColor(Constants.getThemePrimaryDarkColor());
        restore.setTextColor(Constants.getThemePrimaryDarkColor());

        viewAllTagsButton.setTextColor(Constants.getThemePrimaryDarkColor());
        mergeTagsButton.setTextColor(Constants.getThemePrimaryDarkColor());
        cleanupTagsButton.setTextColor(Constants.getThemePrimaryDarkColor());

        changePattern.setTextColor(Constants.getThemePrimaryDarkColor());
        signOut.setTextColor(Constants.getThemePrimaryDarkColor());
        pinEdit.setTextColor(Constants.getThemePrimaryDarkColor());
        notificationTime.setTextColor(Constants.getThemePrimaryDarkColor());
    }

    /**
     * Builds the adapter over Constants.ALLOWED_ATTEMPTS with the spinner_item layout; attaching
     * it is left to applyTheme.
     */
    private void prepareSpinner(View rootView) {
        sneakPeekSpinner = rootView.findViewById(R.id.sneakPeekSpinner);
        customAdapter = new CustomSpinnerAdapter<>(requireContext(), R.layout.spinner_item, Constants.ALLOWED_ATTEMPTS);
    }

    /**
     * Finds the views, sets each switch from stored state before its listener is attached, and
     * then wires the listeners. Doing it in that order means the initial setChecked calls don't
     * write preferences or open dialogs.
     */
    private void prepareView(View rootView) {
        LinearLayout mainLayout = rootView.findViewById(R.id.settingsLinearLayout);
        // Lets the parent layouts animate their own size change when a sub-layout is shown or
        // hidden. Both layouts need a LayoutTransition from the XML, since getLayoutTransition
        // returns null otherwise.
        mainLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        LinearLayout innerLayout = rootView.findViewById(R.id.settingsInnerLinearLayout);
        innerLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        lockSwitch = rootView.findViewById(R.id.lockSwitch);
        patternLockSwitch = rootView.findViewById(R.id.patternLockSwitch);
        notificationSwitch = rootView.findViewById(R.id.notificationSwitch);
        backupSwitch = rootView.findViewById(R.id.backupSwitch);
        sneakPeekSwitch = rootView.findViewById(R.id.sneakPeekSwitch);
        sneakPeekViewPictures = rootView.findViewById(R.id.sneakPeekViewPictures);
        notificationLL = rootView.findViewById(R.id.notificationLL);
        lockLL = rootView.findViewById(R.id.lockLL);
        patternLockLL = rootView.findViewById(R.id.patternLockLL);
        backupLL = rootView.findViewById(R.id.backupLL);
        backupSignoutLL = rootView.findViewById(R.id.backupSignoutLL);
        sneakPeekLL = rootView.findViewById(R.id.sneakPeekLL);

        signOut = rootView.findViewById(R.id.signOut);
        backup = rootView.findViewById(R.id.backupDiary);

        restore = rootView.findViewById(R.id.restoreDiary);
        emailId = rootView.findViewById(R.id.emailId);
        signOut.setTextColor(Constants.getThemePrimaryDarkColor());
        signOut.setOnClickListener(v -> {
            HomeActivity.logFBEvent(3001, "sign_out");
            showSignOutMessageToUser();
        });

        backup.setOnClickListener(v -> {
            HomeActivity.logFBEvent(1012, "backup_diary");
            showBackupMessageToUser();
        });

        restore.setOnClickListener(v -> {
            HomeActivity.logFBEvent(1013, "restore_diary");
            showRestoreAlertMessageToUser();
        });

        // Read from Constants before the listener below exists, so this setChecked writes nothing.
        boolean initLock = Constants.isPinLockEnabled();
        lockSwitch.setChecked(initLock);
        if (initLock) {
            showLockLL();
        }
        // Checking the switch with no PIN stored writes nothing yet and opens showLockMessage. The
        // PIN screen's result then sets the switch in onActivityResult. commit runs in every
        // branch, even when nothing was put.
        lockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (Constants.isPinAvailable()) {
                    showLockLL();
                    editor.putBoolean("diary.plus.plus.pinenabled", true);
                } else {
                    showLockMessage();
                }
            } else {
                hideLockLL();
                editor.putBoolean("diary.plus.plus.pinenabled", false);
            }
            editor.commit();
        });

        // initSwitches sets the sneak-peek switch before its listener is attached, so the initial
        // state doesn't write the preference or open the permission prompt.
        prepareSpinner(rootView);
        initSwitches();
        showViewPicturesButton();
        // Enabling without the permissions stores true and asks for them. initSwitches then
        // re-derives the switch from permission and preference; a setChecked made while this
        // listener runs doesn't run it again, so the stored true waits for the permission.
        sneakPeekSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && sneakPeekPermissionsGranted()) {
                editor.putBoolean("diary.plus.plus.sneakPeekEnabledPref", true);
            } else if (isChecked && !sneakPeekPermissionsGranted()) {
                showSneakPeekMessage();
                editor.putBoolean("diary.plus.plus.sneakPeekEnabledPref", true);
            } else {
                editor.putBoolean("diary.plus.plus.sneakPeekEnabledPref", false);
            }
            editor.commit();
            initSwitches();
        });

        // Follows the PIN switch: stored state first, listener second.
        boolean initPatternLock = Constants.isPatternLockEnabled();
        patternLockSwitch.setChecked(initPatternLock);
        if (initPatternLock) {
            showPatternLockLL();
        }
        // Same flow as the PIN switch, except that the stored pattern is checked and an empty one
        // leads to showPatternLockMessage.
        patternLockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (Constants.patternAvailable()) {
                    showPatternLockLL();
                    editor.putBoolean("diary.plus.plus.patternEnabledPref", true);
                } else {
                    showPatternLockMessage();
                }
            } else {
                hidePatternLockLL();
                editor.putBoolean("diary.plus.plus.patternEnabledPref", false);
            }
            editor.commit();
        });

        // Editing opens PinCollectionSteps without a request code, so the switch is left as it is.
        // Only collectPin, used when enabling, waits for a result.
        pinEdit = rootView.findViewById(R.id.pinEdit);
        pinEdit.setTextColor(Constants.getThemePrimaryDarkColor());
        pinEdit.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PinCollectionSteps.class);
            startActivity(intent);
        });

        changePattern = rootView.findViewById(R.id.changePattern);
        changePattern.setTextColor(Constants.getThemePrimaryDarkColor());
        changePattern.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), PatternCollectionSteps.class);
            startActivity(intent);
        });
        // One picker per view. The listener is this fragment, so onTimeSet, onCancel and onDismiss
        // all arrive here.
        timePicker = TimePickerDialog.newInstance(this, false);
        timePicker.setOnCancelListener(this);
        timePicker.setOnDismissListener(this);
        timePicker.setTitle(getString(R.string.choose_time));
        // With dismissOnPause the picker closes when the fragment pauses; onDismiss then clears
        // timePickerShown, so the chip can open it again later.
        timePicker.dismissOnPause(true);

        timePickerShown = false;
        notificationTime = rootView.findViewById(R.id.notification_time);
        notificationTime.setTextColor(Constants.getThemePrimaryDarkColor());
        notificationTime.setOnClickListener(v -> {
            // Shows the picker only when it isn't already up. A second tap while it is showing is
            // only logged.
            if (getFragmentManager() != null && !timePickerShown) {
                timePicker.show(getFragmentManager(), "timepickerdialog");
                timePickerShown = true;
                Log.d(TAG, "prepareView: shown");
            } else
                Log.d(TAG, "prepareView: showing");
        });

        //notification
        boolean initNotification = Constants.isNotificationEnabled();
        // The chip shows the stored time even when reminders are off, so it is correct as soon as
        // the layout is revealed.
        notificationSwitch.setChecked(initNotification);
        notificationTime.setText(Constants.getNotificationTimeIn12());
        if (initNotification) {
            showNotificationLL();
        } else {
            hideNotificationLL();
        }

        // Checking hands over to the permission check, which writes and schedules once allowed.
        // Unchecking cancels the reminder and stores false. The commit here runs in both branches.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkAndRequestNotificationPermission();
            } else {
                hideNotificationLL();
                MyAlarmManager.getInstance().cancelReminder(getContext(), AlarmReceiver.class);
                editor.putBoolean("diary.plus.plus.notificationenabled", false);
            }
            editor.commit();
        });

        //backup setting
        boolean isBackupEnabled = Constants.isBackupEnabled();
        // If backup is on but no email is stored, the sign-in explanation opens right away. The
        // backup layouts are shown either way.
        backupSwitch.setChecked(isBackupEnabled);
        if (isBackupEnabled) {
            if (Constants.getEmailAddress().isEmpty()) signIn(OPERATION.NONE);
            setBackupRestoreEnabled(true);
        }
        // Checking always restarts the NONE sign-in. Unchecking only hides the backup layouts and
        // stores backup as off; the sign-out chip is what clears the credential state.
        backupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                signIn(OPERATION.NONE);
            } else {
                setBackupRestoreEnabled(false);
            }
        });

        TextView colorStyle = rootView.findViewById(R.id.color_and_style);
        colorStyle.setOnClickListener((v) -> chooseColor());

        // Initialize tag management UI and functionality
        initializeTagManagement(rootView);
    }

    /**
     * Initialize tag management UI components and functionality
     */
    private void initializeTagManagement(View rootView) {
        // If any of the five views is missing, the method returns without creating the helper.
        // onResume and the receiver check it for null, and any exception is logged, so the rest of
        // the screen still works.
        try {
            // Find tag management UI components
            tagStatsLabel = rootView.findViewById(R.id.tagStatsLabel);
            tagStatsValue = rootView.findViewById(R.id.tagStatsValue);
            viewAllTagsButton = rootView.findViewById(R.id.viewAllTagsButton);
            mergeTagsButton = rootView.findViewById(R.id.mergeTagsButton);
            cleanupTagsButton = rootView.findViewById(R.id.cleanupTagsButton);

            // Verify components are found
            if (tagStatsLabel == null || tagStatsValue == null || viewAllTagsButton == null ||
                    mergeTagsButton == null || cleanupTagsButton == null) {
                Log.e(TAG, "Failed to find tag management UI components");
                return;
            }

            // Initialize tag management helper
            tagManagementHelper = new SettingsFragmentTagManagementHelper(
                    getContext(), tagStatsLabel, tagStatsValue,
                    viewAllTagsButton, mergeTagsButton, cleanupTagsButton);

            // Initialize the helper (this sets up all listeners and loads statistics)
            tagManagementHelper.initialize();

            Log.d(TAG, "Tag management helper initialized successfully");

        } catch (Exception e) {
            Log.e(TAG, "Error initializing tag management", e);
        }
    }

    /**
     * Picks one of three paths on Android 13 and above. Permission already held leads straight to
     * enabling. A refused permission that the system lets the app explain leads to the rationale
     * dialog. Otherwise the plain request opens, with the answer arriving in
     * requestPermissionLauncher's callback. Below Android 13 the method enables without asking.
     */
    private void checkAndRequestNotificationPermission() {
        if (getContext() == null) {
            Log.e(TAG, "Context is null in checkAndRequestNotificationPermission");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Build.VERSION_CODES.TIRAMISU is Android 13 (API 33)
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted
                Log.d(TAG, "Notification permission already granted.");
                enableNotificationsAndScheduleAlarm();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                // User has previously denied the permission. Explain why you need it.
                // Show an educational UI to the user.
                // After the user sees the explanation, try again to request the permission.
                Log.d(TAG, "Showing notification permission rationale.");
                // Granting from this dialog launches the same request as the plain path. The
                // negative button unchecks the switch, and its listener then cancels the reminder
                // and stores false.
                new AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.notification_permission_title))
                        .setMessage(getString(R.string.notification_permission_rationale))
                        .setPositiveButton(getString(R.string.grant_permission), (dialog, which) -> {
                            // Directly launch the permission request
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        })
                        .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                            dialog.dismiss();
                            if (notificationSwitch != null) {
                                notificationSwitch.setChecked(false); // Turn off the switch
                            }
                        })
                        .show();
            } else {
                // Directly asking for permission
                // The registered ActivityResultCallback gets the result of this request.
                Log.d(TAG, "Requesting notification permission.");
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // Permission is automatically granted on SDK < 33
            Log.d(TAG, "Pre-Android 13, no runtime notification permission needed.");
            enableNotificationsAndScheduleAlarm();
        }
    }

    /**
     * Stores true, refreshes the time chip and schedules the reminder from the stored hour and
     * minute, then commits. The guard unchecks the switch when there is no context or editor.
     */
    private void enableNotificationsAndScheduleAlarm() {
        if (getContext() == null || editor == null) {
            Log.e(TAG, "Context or editor is null in enableNotificationsAndScheduleAlarm");
            if (notificationSwitch != null) notificationSwitch.setChecked(false); // Safety measure
            return;
        }
        Log.d(TAG, "Enabling notifications and scheduling alarm.");
        showNotificationLL();
        editor.putBoolean("diary.plus.plus.notificationenabled", true);
        // Update time chip as it might have been hidden
        if (notificationTime != null) {
            notificationTime.setText(Constants.getNotificationTimeIn12());
        }
        // Schedule the reminder
        MyAlarmManager.getInstance().scheduleReminder(getContext(), AlarmReceiver.class, Constants.getNotificationHour(), Constants.getNotificationMinute());
        editor.commit();
    }

    /**
     * Stores the picked time as "hour:minute" without zero padding; for example, 7 and 5 are saved
     * as "7:5" and shown through convert24to12. The seconds argument is ignored. The reminder is
     * then rescheduled at that hour and minute.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        String time = hourOfDay + ":" + minute;
        String time12 = Constants.convert24to12(time);
        notificationTime.setText(time12);
        editor.putString("diary.plus.plus.notificationtime", time);
        editor.commit();

        MyAlarmManager.getInstance().scheduleReminder(getContext(), AlarmReceiver.class, hourOfDay, minute);
    }

    /**
     * Without Play services the backup switch is unchecked; its listener then hides the backup
     * layouts and stores backup as off. NONE first opens the explanation dialog, which leads to
     * account selection. BACKUP and RESTORE skip account selection and ask straight for Drive
     * authorization.
     */
    private void signIn(OPERATION operation) {
        if (!GooglePlayServiceUtil.checkPlayServices(getContext(), getActivity())) {
            backupSwitch.setChecked(false);
            return;
        }
        setOperation(operation);
        if (operation == OPERATION.NONE) {
            showDiaryMessageToUser();
        } else {
            fetchAccountAndCheckDriveScopes();
        }
    }

    /**
     * Turns the confirmation dialog into a progress dialog and clears the stored credential state.
     * On success it hides the backup layouts, unchecks the switch and shows success; on failure it
     * shows an error. Both callbacks run on the main executor.
     */
    private void signOut() {
        Log.i(TAG, "onResult - sifert Current Thread: " + Thread.currentThread().getName());
        if (sweetAlertDialog != null) {
            sweetAlertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE, Constants.getThemePrimaryDarkColor());
        }
        // With the main executor, the callbacks already run on the UI thread; the runOnUiThread
        // calls inside them then run their code straight away.
        Executor executor = ContextCompat.getMainExecutor(requireContext());
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();

        credentialManager.clearCredentialStateAsync(
                clearRequest,
                new CancellationSignal(), // You can create a CancellationSignal to cancel the operation if needed
                executor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        // Ensure UI updates are on the main thread
                        getActivity().runOnUiThread(() -> {
                            setBackupRestoreEnabled(false); // UI update for the current screen
                            Log.i(TAG, "Credential state cleared successfully.");
                            if (sweetAlertDialog != null) {
                                Log.d(TAG, "onResult - Attempting to update SweetAlertDialog to SUCCESS");
                                sweetAlertDialog.setTitleText(getString(R.string.done))
                                        .showContentText(false)
                                        .setConfirmText(getString(R.string.okay))
                                        .showCancelButton(false)
                                        .setConfirmClickListener(dialog -> dialog.cancel())
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE, Constants.getThemePrimaryDarkColor());
                                Log.d(TAG, "onResult - SweetAlertDialog type changed. Is it showing now? " + sweetAlertDialog.isShowing());
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        Log.d(TAG, "Failed to clear credential state.", e);
                        getActivity().runOnUiThread(() -> { // Ensure UI updates are on the main thread
                            if (sweetAlertDialog != null) {
                                sweetAlertDialog.setTitleText(getString(R.string.error)) // Error title
                                        .showContentText(false)
                                        .setConfirmText(getString(R.string.okay))
                                        .showCancelButton(false)
                                        .setConfirmClickListener(dialog -> dialog.cancel())
                                        .changeAlertType(SweetAlertDialog.ERROR_TYPE, Constants.getThemePrimaryDarkColor()); // Keep the themed color
                            }
                        });
                    }
                }
        );
    }

    private void chooseColor() {
        Intent intent = new Intent(getContext(), ColorStyleActivity.class);
        startActivity(intent);
    }

    /**
     * The confirm button starts the BACKUP path through signIn and then closes this prompt.
     */
    private void showBackupMessageToUser() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.backup))
                .setContentText(getString(R.string.your_diary_data_backup_msg))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    signIn(OPERATION.BACKUP);
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(SweetAlertDialog::cancel);
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }


    private void showSignOutMessageToUser() {
        // The confirm button calls signOut, which reuses this dialog as the progress and result
        // dialog, so the dialog is not closed here.
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.sign_out))
                .setContentText(getString(R.string.are_you_sure))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.cancel))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> signOut())
                .setCancelClickListener(SweetAlertDialog::cancel);
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Reached from signIn with NONE. Confirming starts account selection with the stored
     * operation. Cancelling unchecks the switch only when backup isn't already enabled. So when
     * the dialog was opened at start-up because backup is on but no email is stored, cancelling
     * leaves the switch on.
     */
    private void showDiaryMessageToUser() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.backup_and_restore))
                .setContentText(getString(R.string.by_enabling_this_backup_msg))
                .setConfirmText(getString(R.string.okay))
                .setCancelText(getString(R.string.cancel))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    startSignInFlow(getOperation());
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    if (backupSwitch.isChecked() && !Constants.isBackupEnabled()) {
                        backupSwitch.setChecked(false);
                    }
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Asks for a Google ID credential from any account on the device. Success stores the returned
     * id as the email and moves on to Drive authorization. Any other credential type, and any
     * error, uncheck the backup switch, which turns backup off through its listener.
     */
    private void startSignInFlow(OPERATION operation) {
        if (!GooglePlayServiceUtil.checkPlayServices(getContext(), getActivity())) {
            if (backupSwitch != null) backupSwitch.setChecked(false);
            return;
        }
        setOperation(operation);

        // Configure Sign In with Google
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false) // Allows user to choose any Google account
                .setServerClientId(YOUR_SERVER_CLIENT_ID)
                .build();

        // The request carries only the Google ID option, so the result is expected to be a
        // CustomCredential of the Google ID token type. This is checked in onResult.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();

        Executor executor = ContextCompat.getMainExecutor(requireContext());

        credentialManager.getCredentialAsync(
                requireActivity(), // Use requireActivity() as context for UI elements like Activity result.
                request,
                null, // CancellationSignal (optional)
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        androidx.credentials.Credential credential = result.getCredential();
                        // The type check must come before createFrom, which parses the
                        // credential's data as a Google ID token.
                        if (credential instanceof CustomCredential &&
                                credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                            GoogleIdTokenCredential googleIdTokenCredential =
                                    GoogleIdTokenCredential.createFrom(credential.getData());
                            Log.d(TAG, "Google ID Token (from Credential Manager) received, mail id " + googleIdTokenCredential.getId());
                            Constants.setEmailAddress(googleIdTokenCredential.getId());
                            // Proceed with fetching account and checking Drive scopes
                            fetchAccountAndCheckDriveScopes();
                        } else {
                            Log.e(TAG, "Unexpected credential type: " + credential.getClass().getName());
                            if (backupSwitch != null) backupSwitch.setChecked(false);
                        }
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        Log.e(TAG, "Sign-in with Google failed (Credential Manager)", e);
                        if (backupSwitch != null) backupSwitch.setChecked(false);
                    }
                }
        );
    }

    /**
     * Asks for the drive.file scope. When the user still has to consent, the consent screen opens
     * and the token arrives later in onActivityResult. Otherwise the token is already in the
     * result, so backup is marked enabled and the Drive client is built at once. A failure
     * unchecks the backup switch.
     */
    private void fetchAccountAndCheckDriveScopes() {
        // Request the Drive file scope; launches the consent UI if it is not granted yet.
        List<Scope> reqGrantedScopes = Arrays.asList(new Scope("https://www.googleapis.com/auth/drive.file"));

        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(reqGrantedScopes)
                .build();

        Identity.getAuthorizationClient(getContext())
                .authorize(authorizationRequest)
                .addOnSuccessListener(authorizationResult -> {
                    if (authorizationResult.hasResolution()) {
                        // User needs to grant consent.
                        // Launch the PendingIntent
                        PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                        try {
                            // Raised while the consent screen is up and lowered in the
                            // REQUEST_AUTHORIZE case of onActivityResult.
                            MyBaseActivity.AccountSelectionIsActive = true;
                            startIntentSenderForResult(
                                    pendingIntent.getIntentSender(),
                                    REQUEST_AUTHORIZE, // Your defined request code
                                    null,              // Intent fillInIntent
                                    0,                 // flagsMask
                                    0,                 // flagsValues
                                    0,                 // extraFlags
                                    null               // options (Bundle)
                            );
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Couldn't start Authorization UI: " + e.getLocalizedMessage());
                        }
                    } else {
                        // Access already granted, continue with user action
                        setBackupRestoreEnabled(true);
                        Log.d(TAG, "fetchAccountAndCheckDriveScopes: already authorized!");
                        // Takes the same path as the consent result in onActivityResult, but
                        // without leaving the screen.
                        initializeDriveClientWithAccessToken(authorizationResult.getAccessToken());
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to authorize", e);
                    // Unchecking runs the switch listener, so a failed authorization also turns
                    // backup off, even when the request came from the backup or restore buttons.
                    backupSwitch.setChecked(false);
                });
    }

    /**
     * Wraps the access token in a bearer credential and builds a Drive client. The root URL comes
     * from the drive.root.url system property, or from Drive.DEFAULT_ROOT_URL when it is unset.
     * The email is shown only on the NONE path, and then onDriveClientReady decides what to run.
     */
    private void initializeDriveClientWithAccessToken(String accessToken) {
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(accessToken);

        Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                .setApplicationName("Drive API Migration")
                .build();
        mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        if (getOperation() == OPERATION.NONE) emailId.setText(Constants.getEmailAddress());
        onDriveClientReady();
    }

    /**
     * Returns an initializer that first runs the given one and then sets connect and read timeouts
     * of 180,000 ms, which is three minutes, on each request.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
        return httpRequest -> {
            requestInitializer.initialize(httpRequest);
            httpRequest.setConnectTimeout(180000); // 3 minutes
            httpRequest.setReadTimeout(180000); // 3 minutes
        };
    }


    /**
     * Showing checks the current visibility first, so an already visible layout isn't set again.
     * Hiding also unchecks the switch. If the switch was checked, its listener calls this method
     * again with false, which repeats the same hides and ends there because the switch is already
     * off.
     */
    private void setBackupRestoreEnabled(boolean backupRestoreEnabled) {
        if (backupRestoreEnabled) {
            if (backupLL != null && backupLL.getVisibility() != View.VISIBLE) {
                showBackupLL();
            }
            if (backupSignoutLL != null && backupSignoutLL.getVisibility() != View.VISIBLE) {
                showBackupSignoutLL();
            }
            Constants.setBackupEnabled(true);
        } else {
            hideBackupSignoutLL();
            hideBackupLL();
            if (backupSwitch != null) backupSwitch.setChecked(false);
            Constants.setBackupEnabled(false);
        }
    }

    /**
     * Refreshes the email text each time the account row appears, so it matches the last stored
     * address.
     */
    private void showBackupSignoutLL() {
        backupSignoutLL.setVisibility(View.VISIBLE);
        if (emailId != null) emailId.setText(Constants.getEmailAddress());
    }

    private void hideBackupSignoutLL() {
        backupSignoutLL.setVisibility(View.GONE);
    }

    private void showBackupLL() {
        backupLL.setVisibility(View.VISIBLE);
    }

    private void hideBackupLL() {
        backupLL.setVisibility(View.GONE);
    }

    private void showLockLL() {
        lockLL.setVisibility(View.VISIBLE);
    }

    private void hideLockLL() {
        lockLL.setVisibility(View.GONE);
    }

    private void showNotificationLL() {
        notificationLL.setVisibility(View.VISIBLE);
    }

    private void hideNotificationLL() {
        notificationLL.setVisibility(View.GONE);
    }

    private void showPatternLockLL() {
        patternLockLL.setVisibility(View.VISIBLE);
    }

    private void hidePatternLockLL() {
        patternLockLL.setVisibility(View.GONE);
    }

    private void showSneakPeekLL() {
        sneakPeekLL.setVisibility(View.VISIBLE);
    }

    private void hideSneakPeekLL() {
        sneakPeekLL.setVisibility(View.GONE);
    }

    /**
     * The confirm button asks for the sneak-peek permissions through PermissionFragment, whose
     * answer arrives in OnSneakPeekPermissionGranted or OnSneakPeekPermissionDenied. The cancel
     * button re-derives the switch, which turns it off while the permissions are missing.
     */
    private void showSneakPeekMessage() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(HtmlCompat.fromHtml(getString(R.string.sneak_peek), 0).toString())
                .setContentText(getString(R.string.sneak_peek_message))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    getSneakPeekPermission();
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    initSwitches();
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * The switch is on only when both the permissions and the stored preference allow it. Because
     * onResume also calls this, granting the permission in system settings and coming back turns
     * it on when the preference is true.
     */
    private void initSwitches() {
        if (sneakPeekPermissionsGranted() && Constants.isSneakPeekEnabled()) {
            sneakPeekSwitch.setChecked(true);
            showSneakPeekLL();
        } else {
            sneakPeekSwitch.setChecked(false);
            hideSneakPeekLL();
        }
    }

    /**
     * The click listener is set only when offline sneak-peek pictures exist; otherwise the button
     * is disabled and greyed.
     */
    private void showViewPicturesButton() {
        if (actionHelper.IsOfflineSneakPeekPicsAvailable()) {
            enableViewPicturesButton();
            sneakPeekViewPictures.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), PicturesActivity.class);
                startActivity(intent);
            });
        } else {
            disableViewPicturesButton();
        }
    }

    private void enableViewPicturesButton() {
        sneakPeekViewPictures.setEnabled(true);
        sneakPeekViewPictures.setBackgroundResource(R.drawable.white_button);
        sneakPeekViewPictures.setTextColor(Constants.getThemePrimaryDarkColor());
    }

    private void disableViewPicturesButton() {
        sneakPeekViewPictures.setEnabled(false);
        sneakPeekViewPictures.setBackgroundResource(R.drawable.grey_button);
        sneakPeekViewPictures.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray));
    }

    /**
     * Cancelling unchecks the switch; its listener then hides the PIN layout and writes pinenabled
     * as false.
     */
    private void showLockMessage() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.setup_lock))
                .setContentText(getString(R.string.in_the_following_screen_lock_msg))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    collectPin();
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    lockSwitch.setChecked(false);
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Uses MY_REQUEST_CODE so onActivityResult can set the switch from the flag the PIN screen
     * leaves behind.
     */
    private void collectPin() {
        Intent intent = new Intent(getContext(), PinCollectionSteps.class);
        startActivityForResult(intent, MY_REQUEST_CODE);
    }


    /**
     * Only confirming stores fingerprint lock as enabled. Cancelling unchecks the switch, and its
     * listener stores false.
     */
    private void showFingerPrintMessage() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.fingerprint_lock))
                .setContentText(getString(R.string.fingerprint_msg))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    Constants.setFingerPrintEnabled(true);
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    fingerPrintLockSwitch.setChecked(false);
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    private void showPatternLockMessage() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.setup_lock_with_pattern))
                .setContentText(getString(R.string.in_the_following_screen_pattern_lock_msg))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    collectPattern();
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    patternLockSwitch.setChecked(false);
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Shown when the device has no enrolled fingerprint. Both buttons uncheck the switch, and the
     * confirm button also opens the system settings. After enrolling, the user has to turn the
     * switch on again.
     */
    private void showFingerPrintEnrollErrorMessage() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.fingerprint_lock))
                .setContentText(getString(R.string.fingerprint_note) + "\n\n" + getString(R.string.register_atleast_one_fingerprint))
                .setConfirmText(getString(R.string.okay))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    fingerPrintLockSwitch.setChecked(false);
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(sDialog -> {
                    sDialog.cancel();
                    fingerPrintLockSwitch.setChecked(false);
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Uses MY_PATTERN_REQUEST_CODE; the result is settled against the stored pattern flag.
     */
    private void collectPattern() {
        Intent intent = new Intent(getContext(), PatternCollectionSteps.class);
        startActivityForResult(intent, MY_PATTERN_REQUEST_CODE);
    }

    private void setupFingerPrint(View rootView) {
        fingerPrintLockSwitch = rootView.findViewById(R.id.fingerPrintLockSwitch);
        View fingerPrintLineView = rootView.findViewById(R.id.fingerPrintLockLine);
        // On devices without fingerprint hardware the method returns here. The switch then keeps
        // its layout visibility and gets no initial state or listener.
        if (MyApp.isFingerprintHardwareEnabled()) {
            fingerPrintLockSwitch.setVisibility(View.VISIBLE);
            fingerPrintLineView.setVisibility(View.VISIBLE);
        } else return;

        boolean isFingerPrintEnabled = Constants.isFingerPrintEnabled();
        fingerPrintLockSwitch.setChecked(isFingerPrintEnabled);
        // Turning the switch on stores nothing yet. One of the two dialogs decides, and only
        // showFingerPrintMessage's confirm button stores true.
        fingerPrintLockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (MyApp.hasEnrolledFingerprints())
                    showFingerPrintMessage();
                else
                    showFingerPrintEnrollErrorMessage();
            } else {
                Constants.setFingerPrintEnabled(false);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Requests for authorization, PIN and pattern results each have their own case; any other
        // code is ignored.
        switch (requestCode) {
            case REQUEST_AUTHORIZE:
                MyBaseActivity.AccountSelectionIsActive = false;

                // Any result other than RESULT_OK, and any failure to read the token, unchecks the
                // backup switch, which turns backup off through its listener.
                if (resultCode == Activity.RESULT_OK) {
                    // User granted consent
                    try {
                        AuthorizationResult authorizationResult =
                                Identity.getAuthorizationClient(getContext())
                                        .getAuthorizationResultFromIntent(data);
                        setBackupRestoreEnabled(true);
                        initializeDriveClientWithAccessToken(authorizationResult.getAccessToken());
                    } catch (ApiException e) {
                        backupSwitch.setChecked(false);
                        Log.e(TAG, "Sign-in failed." + e.getStatusCode() + " " + e.getMessage(), e);
                    }
                } else {
                    Log.e(TAG, "Sign-in failed." + resultCode);
                    backupSwitch.setChecked(false);
                }
                break;
            case MY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The switch follows the flag stored in the preferences, not the result code
                    // alone. RESULT_OK without pinenabled turns it off. A cancel turns it off only
                    // when no PIN was enabled before.
                    if (sharedPref.getBoolean("diary.plus.plus.pinenabled", false)) {
                        lockSwitch.setChecked(true);
                        showLockLL();
                    } else
                        lockSwitch.setChecked(false);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (!sharedPref.getBoolean("diary.plus.plus.pinenabled", false))
                        lockSwitch.setChecked(false);
                }
                break;
            case MY_PATTERN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (sharedPref.getBoolean("diary.plus.plus.patternEnabledPref", false)) {
                        patternLockSwitch.setChecked(true);
                        showPatternLockLL();
                    } else
                        patternLockSwitch.setChecked(false);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (!sharedPref.getBoolean("diary.plus.plus.patternEnabledPref", false))
                        patternLockSwitch.setChecked(false);
                }
                break;
        }
    }

    /**
     * Both permission outcomes just re-derive the switch, so a grant with the preference already
     * stored as true turns it on.
     */
    @Override
    public void OnSneakPeekPermissionGranted() {
        initSwitches();
    }

    @Override
    public void OnSneakPeekPermissionDenied() {
        initSwitches();
    }


    private void setOperation(OPERATION operation) {
        this.operation = operation;
    }

    private OPERATION getOperation() {
        return operation;
    }

    /**
     * BACKUP and RESTORE each open a progress dialog and then resolve the backup folder, which
     * leads on to backUpDiary or restore. NONE does nothing further.
     */
    private void onDriveClientReady() {
        switch (getOperation()) {
            case BACKUP:
                showBackupDialog();
                createFolderWithCheck();
                break;
            case RESTORE:
                showRestoringDialog();
                createFolderWithCheck();
                break;
            case NONE:
            default:
                break;
        }
    }

    /**
     * Looks for the backup zip inside the folder. If none exists a new file is created, and each
     * match is overwritten with the local zip. A failed lookup closes the backup dialog.
     */
    private void backupInit() {
        HomeActivity.logFBEvent(5266, "backup_zip");
        mDriveServiceHelper.queryFiles(DIARY_ZIP_TO_UPLOAD, backupRestoreDriveId, false)
                .addOnSuccessListener(fileList -> {
                    if (fileList.getFiles().isEmpty()) {
                        uploadZip();
                    } else {
                        for (File file : fileList.getFiles()) {
                            rewriteZip(file.getId());
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "backupInit Error retrieving files", exception);
                    dismissBackupDialog();
                });
    }


    /**
     * Replaces the contents of the Drive file with this id, so the file id stays the same. Success
     * shows completion and empties the temp folder.
     */
    private void rewriteZip(String id) {
        mDriveServiceHelper.updateZipFile(id, getOutputZipFilePath(DIARY_ZIP_TO_UPLOAD))
                .addOnSuccessListener(fileId -> {
                    showBackupCompleteDialog();
                    cleanTempFolder();
                })
                .addOnFailureListener(exception -> {
                    // A failed upload closes the flow without the completion dialog. The local
                    // zip stays until a later successful run removes it.
                    Log.e(TAG, "rewriteContents Unable to update contents", exception);
                    dismissBackupDialog();
                });
    }

    /**
     * Creates the zip inside the folder whose id was found or created earlier; success handling is
     * the same as in rewriteZip.
     */
    private void uploadZip() {
        mDriveServiceHelper.createZipFile(backupRestoreDriveId, DIARY_ZIP_TO_UPLOAD, getOutputZipFilePath(DIARY_ZIP_TO_UPLOAD))
                .addOnSuccessListener(fileId -> {
                    showBackupCompleteDialog();
                    cleanTempFolder();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "createFileInSpecificFolder Unable to create file", exception);
                    dismissBackupDialog();
                });
    }

    /**
     * Finds the backup folder by name. When several folders match, the loop keeps the id of the
     * last one listed. With no match the folder is created first; either way the stored operation
     * decides whether to back up or restore.
     */
    private void createFolderWithCheck() {
        mDriveServiceHelper.queryFiles(DIARY_FOLDER, backupRestoreDriveId, true)
                .addOnSuccessListener(fileList -> {
                    if (fileList.getFiles().isEmpty()) {
                        createFolder();
                    } else {
                        for (File file : fileList.getFiles()) {
                            backupRestoreDriveId = file.getId();
                        }
                        if (getOperation() == OPERATION.BACKUP) {
                            backUpDiary();
                        } else if (getOperation() == OPERATION.RESTORE) {
                            restore();
                        }
                    }
                })
                .addOnFailureListener(exception -> {
                    // Serves both backup and restore, like createFolder's failure.
                    Log.e(TAG, "Unable to query files.", exception);
                    dismissBackupDialog();
                    dismissRestoreDialog();
                });
    }

    /**
     * Stores the new folder's id before continuing, because the zip lookups and uploads that
     * follow use it as their parent.
     */
    private void createFolder() {
        mDriveServiceHelper.createFolder(DIARY_FOLDER)
                .addOnSuccessListener(folderId -> {
                    backupRestoreDriveId = folderId;
                    if (getOperation() == OPERATION.BACKUP) {
                        backUpDiary();
                    } else if (getOperation() == OPERATION.RESTORE) {
                        restore();
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Couldn't create folder.", exception);
                    HomeActivity.logFBEvent(1625, "createFolder_failed");
                    dismissBackupDialog();
                    dismissRestoreDialog();
                });
    }


    /**
     * The dialog can't be cancelled, so it stays until showBackupCompleteDialog turns it into a
     * success dialog or dismissBackupDialog closes it.
     */
    private void showBackupDialog() {
        backupDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        backupDialog.getProgressHelper().setBarColor(Constants.getThemePrimaryDarkColor());
        backupDialog.setTitleText(getString(R.string.backing_up));
        backupDialog.setCancelable(false);
        backupDialog.show();
    }

    /**
     * Lowers the backing-up flag and turns the progress dialog into a success dialog whose button
     * closes it.
     */
    private void showBackupCompleteDialog() {
        MyBaseActivity.backingup = false;
        if (backupDialog != null) {
            backupDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE, Constants.getThemePrimaryDarkColor());
            backupDialog.setTitleText(getString(R.string.done))
                    .showCancelButton(false)
                    .showContentText(false)
                    .setConfirmText(getString(R.string.okay))
                    .setConfirmClickListener(dialog -> {
                        dismissBackupDialog();
                    });
        }
    }

    /**
     * Every backup failure path ends here, lowering the flag even when no dialog exists.
     */
    private void dismissBackupDialog() {
        MyBaseActivity.backingup = false;
        if (backupDialog != null) backupDialog.cancel();
    }

    /**
     * Every restore failure path ends here, lowering the flag even when no dialog exists.
     */
    private void dismissRestoreDialog() {
        MyBaseActivity.restoring = false;
        if (restoreDialog != null) {
            restoreDialog.cancel();
        }
    }

    /**
     * With no diaries the run reports completion straight away. Nothing is zipped or uploaded, so
     * a zip already in Drive is left as it is.
     */
    private void backUpDiary() {
        MyBaseActivity.backingup = true;
        if (diaryBox.count() > 0)
            new ZipAsync().execute();
        else
            showBackupCompleteDialog();
    }

    /**
     * Deletes every file in the temp folder, which covers both the uploaded and the downloaded zip
     * names. requireNonNull throws when the folder can't be listed.
     */
    private void cleanTempFolder() {
        java.io.File zipTempFolder = new java.io.File(requireContext().getFilesDir(), DIARY_TEMP_FOLDER);
        for (java.io.File file : Objects.requireNonNull(zipTempFolder.listFiles())) {
            file.delete();
        }
    }

    /**
     * Returns the absolute path of the given file inside the temp folder,
     * or null when the temp folder can't be created.
     */
    private String getOutputZipFilePath(String fileName) {
        // The folder sits under the app's private files directory. The returned path is that
        // folder followed by the file name, for example
        // <filesDir>/DIARY_TEMP_FOLDER/DIARY++__BACKUP__DO_NOT_DELETE.zip.
        java.io.File zipTempFolder = new java.io.File(requireContext().getFilesDir(), DIARY_TEMP_FOLDER);
        // A null return makes ZipAsync fail through requireNonNull. The flow then ends without an
        // upload or the completion dialog.
        if (!zipTempFolder.exists() && !zipTempFolder.mkdirs()) {
            return null;
        }
        return new java.io.File(zipTempFolder.getPath() + java.io.File.separator + fileName).getAbsolutePath();
    }

    /**
     * Writes one JSON entry per diary into the local upload zip on a background thread. As an
     * inner class it reads diaryBox and the fragment's context from that thread.
     */
    class ZipAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A failure while opening the streams is caught below as well, and both are closed on
            // every path.
            try (FileOutputStream fos = new FileOutputStream(Objects.requireNonNull(getOutputZipFilePath(DIARY_ZIP_TO_UPLOAD)));
                 ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos))) {

                Gson gson = new Gson();

                // Loads every diary at once; each one gets its own tag and category lookups below.
                for (Diary diary : diaryBox.getAll()) {
                    String tags = "";
                    String category = "";

                    try {
                        // If this lookup fails, tags and category stay empty strings and the diary
                        // is still written.
                        BoxStore boxStore = ((MyApp) getContext().getApplicationContext()).getBoxStore();
                        Box<DiaryTag> diaryTagBox = boxStore.boxFor(DiaryTag.class);
                        Box<Tag> tagBox = boxStore.boxFor(Tag.class);

                        List<DiaryTag> diaryTags = diaryTagBox.query()
                                .equal(DiaryTag_.diaryId, diary.getBoxid())
                                .build()
                                .find();

                        List<String> tagNames = new ArrayList<>();
                        for (DiaryTag diaryTag : diaryTags) {
                            Tag tag = tagBox.get(diaryTag.getTagId());
                            if (tag != null) {
                                tagNames.add(tag.getName());
                            }
                        }
                        // Tag names are joined with commas; insertBatchIntoDB splits them on
                        // commas again. A diary tagged "work" and "trip" stores "work,trip".
                        tags = String.join(",", tagNames);

                        Box<DiaryCategory> diaryCategoryBox = boxStore.boxFor(DiaryCategory.class);
                        Box<Category> categoryBox = boxStore.boxFor(Category.class);

                        List<DiaryCategory> diaryCategories = diaryCategoryBox.query()
                                .equal(DiaryCategory_.diaryId, diary.getBoxid())
                                .build()
                                .find();

                        // Only the first category link is kept, as that category's key.
                        if (!diaryCategories.isEmpty()) {
                            Category cat = categoryBox.get(diaryCategories.get(0).getCategoryId());
                            if (cat != null) {
                                category = cat.getKey();
                            }
                        }


                    } catch (Exception tagException) {
                        Log.e(TAG, "Error getting tags/category for diary " + diary.getBoxid(), tagException);
                    }

                    // insertBatchIntoDB reads the tag list and category key back through
                    // getdExtraString1 and getdExtraString2.
                    String json = gson.toJson(new DiaryBackUp(
                            diary.getBoxid(),
                            diary.getdTitle(),
                            diary.getdMessage(),
                            diary.getdDate(),
                            diary.getdMood(),
                            diary.isdDeleted(),
                            diary.getdExtraInt1(),
                            diary.getdExtraInt2(),
                            tags,
                            category
                    ));

                    // The bytes are UTF-8, which UnZipAsync reads back with the platform default
                    // charset, UTF-8 on Android.
                    byte[] data = json.getBytes(StandardCharsets.UTF_8);

                    // Add the file to the ZIP archive
                    zipOut.putNextEntry(new ZipEntry(diary.getdDate() + "_" + diary.getBoxid() + ".json"));
                    // Each entry is named from the diary's dDate and box id; a diary with box id
                    // 42 becomes "<dDate>_42.json". The restore ignores the names and reads every
                    // entry.
                    zipOut.write(data, 0, data.length);
                }

                // Closing zipOut writes the zip's central directory; the automatic close at the
                // end of the try block then finds both streams already closed.
                zipOut.close();
                fos.close();

            } catch (Exception e) {
                // Catch errors during file writing/zipping
                e.printStackTrace();
                return false;
            }

            // Return true if successful
            return true;
        }

        /**
         * Runs on the main thread. A written zip moves on to the Drive lookup and upload;
         * otherwise the backup dialog closes.
         */
        @Override
        protected void onPostExecute(Boolean zipWritten) {
            // false means the zip couldn't be written, and the flow ends without an upload or the
            // completion dialog.
            if (zipWritten) {
                backupInit();
            } else {
                dismissBackupDialog();
            }
        }
    }

    /**
     * Lists the backup folder's files synchronously off the main thread. A failed listing comes
     * back as null and ends the restore without the completion dialog.
     */
    class MyAsyncTask extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> ids;

            try {
                // A blocking call, which is why this runs in doInBackground. An IOException turns
                // into null, which onPostExecute treats as failure.
                ids = mDriveServiceHelper.queryAllFilesInLine(backupRestoreDriveId);
            } catch (IOException e) {
                e.printStackTrace();
                ids = null;
            }
            return ids;
        }

        @Override
        protected void onPostExecute(ArrayList<String> ids) {

            // Diaries are removed only when the folder has files. An empty listing reports
            // completion with the existing diaries kept, and a failed listing only closes the
            // dialog.
            if (ids != null && !ids.isEmpty()) {
                removeAllDiaries();
                int index = 0;
                restoreReadsDone = 0;
                // Numbering starts at 1, so the last call gets callNo equal to ids.size(). The
                // reads run asynchronously and finish in any order; the completion dialog opens
                // when all of them have finished.
                for (String id : ids) {
                    retrieveContents(id, ++index, ids.size());
                }
            } else if (ids == null)
                dismissRestoreDialog();
            else
                showRestoringCompleteDialog();
        }
    }

    /**
     * Clears the guard so the next tap on the reminder chip shows the picker.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        timePickerShown = false;
        Log.d(TAG, "onDismiss");
    }

    /**
     * Cancelling also resets the guard; both paths are needed, since either can close the picker.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        timePickerShown = false;
        Log.d(TAG, "onCancel");
    }

    /**
     * Registers the tag receiver and refreshes tag stats, then re-derives the sneak-peek switch,
     * because permissions may have changed in system settings. It also refreshes the pictures
     * button and re-themes when ColorStyleActivity changed the color.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // Register broadcast receiver for tag data changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("diary.fragments.TAG_DATA_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(tagDataReceiver, filter);
        
        // Refresh tag statistics when fragment resumes
        if (tagManagementHelper != null) {
            tagManagementHelper.refreshTagStatistics();
        }
        
        initSwitches();
        showViewPicturesButton();
        if (currentTheme != Constants.getThemePrimaryColor()) {
            currentTheme = Constants.getThemePrimaryColor();
            applyTheme();
        }
    }

    /**
     * Paired with the registration in onResume, so the receiver is active only between resume and
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Unregister broadcast receiver
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(tagDataReceiver);
        } catch (Exception e) {
            // Receiver was not registered, ignore
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Dismisses every dialog this screen may still hold, so none stays on screen once the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sweetAlertDialog != null) {
            sweetAlertDialog.dismiss();
        }
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }
        if (backupDialog != null) {
            backupDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The position is stored as it is; applyTheme later uses the same number as the spinner
     * selection.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Constants.setAllowedAttempts(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Raises the restoring flag before the Drive lookups start. It is lowered on completion or in
     * dismissRestoreDialog.
     */
    public void restore() {
        MyBaseActivity.restoring = true;
        restoreInit();
    }

    /**
     * Removes all diaries before the backup's entries go in. It runs only once the backup is in
     * hand (the zip opens, or the folder lists its files), so a failed lookup or download keeps
     * the diaries.
     */
    private void removeAllDiaries() {
        diaryBox.removeAll();
        // the removed entries' tag and category links go too, so the restore counts each tag's uses anew
        BoxStore boxStore = ((MyApp) getContext().getApplicationContext()).getBoxStore();
        boxStore.boxFor(DiaryTag.class).removeAll();
        boxStore.boxFor(DiaryCategory.class).removeAll();
        // Tag rows are kept, so names and colors survive, but each usage count is reset to 0.
        // insertBatchIntoDB then counts uses again: a tag used by five diaries before, which
        // appears in three restored ones, ends at 3.
        Box<Tag> tagBox = boxStore.boxFor(Tag.class);
        List<Tag> tags = tagBox.getAll();
        for (Tag tag : tags) tag.setUsageCount(0);
        tagBox.put(tags);
    }

    /**
     * A zip in the folder is downloaded and unpacked. Without one, the older layout of one JSON
     * file per diary is read by MyAsyncTask after a 500 ms delay. A failed lookup only closes the
     * dialog.
     */
    private void restoreInit() {
        mDriveServiceHelper.queryFiles(DIARY_ZIP_TO_UPLOAD, backupRestoreDriveId, false)
                .addOnSuccessListener(fileList -> {
                    if (!fileList.getFiles().isEmpty()) {
                        String id = null;
                        // When several zips share the name, the last one listed is the one
                        // downloaded.
                        for (File file : fileList.getFiles()) {
                            id = file.getId();
                        }
                        downloadZipFile(id);
                        HomeActivity.logFBEvent(5263, "restore_zip");
                    } else {
                        HomeActivity.logFBEvent(5264, "restore_json");
                        Handler handler = new Handler();
                        handler.postDelayed(() -> new MyAsyncTask().execute(), 500);
                    }
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "restoreInit Error retrieving files", exception);
                    dismissRestoreDialog();
                });
    }

    /**
     * Writes the download into the temp folder under its own name. Unpacking starts only after the
     * file is complete, and a failed download closes the dialog without touching the diaries.
     */
    private void downloadZipFile(String id) {
        mDriveServiceHelper.downloadZipFile(id, getOutputZipFilePath(DIARY_ZIP_DOWNLOADED))
                .addOnSuccessListener(v -> {
                    new UnZipAsync().execute();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to download zip", exception);
                    dismissRestoreDialog();
                });
    }

    /**
     * True when a diary with this entry's dDate, title and text is stored.
     */
    private boolean existInDB(DiaryBackUp entry) {
        // Fetches diaries with the same dDate and compares title and text. Objects.equals makes
        // two null titles or messages count as equal.
        for (Diary d : diaryBox.query().equal(Diary_.dDate, entry.getdDate()).build().find()) {
            if (Objects.equals(d.getdTitle(), entry.getdTitle()) && Objects.equals(d.getdMessage(), entry.getdMessage())) return true;
        }
        return false;
    }

    /**
     * Called from UnZipAsync's background thread with up to 1000 entries at a time. It puts all
     * the new diaries in one batch first and then links tags and categories, because the links
     * need the box ids that the batch put assigns.
     */
    private void insertBatchIntoDB(ArrayList<DiaryBackUp> entries) {
        // Temporary list holding the new Diary objects, so tags and categories
        // can be linked using the new Diary IDs
        ArrayList<Diary> restoredDiaries = new ArrayList<>();
        for (DiaryBackUp entry : entries) {
            // An entry is skipped when a stored diary has the same dDate, title and text. The check
            // reads only stored rows, and the batch is put after this loop. So two equal entries in
            // one batch are both added, while a repeat in a later batch is skipped.
            if (!existInDB(entry)) {
                // The fifth argument is fixed at 2 rather than taken from the entry, and only the
                // entry's dExtraInt2 is carried over.
                Diary diary = new Diary(
                        entry.getdTitle(),
                        entry.getdMessage(),
                        entry.getdDate(),
                        entry.getdMood(),
                        2,
                        entry.getdExtraInt2()
                );

                // Save the original backup strings in the new entity fields
                diary.setdExtraString1(entry.getdExtraString1());
                // These two strings hold the tag list and category key that the loop below turns
                // into links.
                diary.setdExtraString2(entry.getdExtraString2());
                restoredDiaries.add(diary);
            }
        }

        // Now put all new diaries into the box in one batch operation
        diaryBox.put(restoredDiaries);

        // Looked up once per batch; the loop below runs one query per tag name and per category.
        BoxStore boxStore = ((MyApp) getContext().getApplicationContext()).getBoxStore();
        Box<Tag> tagBox = boxStore.boxFor(Tag.class);
        Box<Category> categoryBox = boxStore.boxFor(Category.class);
        Box<DiaryTag> diaryTagBox = boxStore.boxFor(DiaryTag.class);
        Box<DiaryCategory> diaryCategoryBox = boxStore.boxFor(DiaryCategory.class);

        for (Diary diary : restoredDiaries) {
            try {
                if (diary.getdExtraString1() != null && !diary.getdExtraString1().isEmpty()) {
                    // Splitting "Work, trip," gives "Work", " trip" and an empty piece. Trimming
                    // and the empty check leave "Work" and "trip".
                    String[] tagNames = diary.getdExtraString1().split(",");
                    for (String tagName : tagNames) {
                        tagName = tagName.trim();
                        if (tagName.isEmpty()) continue;

                        Tag tag;
                        // Names are matched without regard to case, so "work" in the backup reuses
                        // a stored "Work" tag and adds one use to it.
                        List<Tag> existingTags = tagBox.query()
                                .equal(Tag_.name, tagName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                                .build().find();

                        if (existingTags.isEmpty()) {
                            tag = new Tag();
                            tag.setName(tagName);
                            tag.setColor("#2196F3"); // Default color
                            tag.setActive(true);
                            tag.setUsageCount(1);
                            tag.setCreatedAt(System.currentTimeMillis());
                            tagBox.put(tag);
                        } else {
                            tag = existingTags.get(0);
                            tag.setUsageCount(tag.getUsageCount() + 1);
                            tagBox.put(tag);
                        }

                        // The link is made only once per diary and tag, so a name listed twice for
                        // one diary gets one link.
                        List<DiaryTag> existingDiaryTags = diaryTagBox.query()
                                .equal(DiaryTag_.diaryId, diary.getBoxid())
                                .and()
                                .equal(DiaryTag_.tagId, tag.getBoxId())
                                .build().find();

                        if (existingDiaryTags.isEmpty()) {
                            DiaryTag diaryTag = new DiaryTag();
                            diaryTag.setDiaryId(diary.getBoxid());
                            diaryTag.setTagId(tag.getBoxId());
                            diaryTag.setCreatedAt(System.currentTimeMillis());
                            diaryTagBox.put(diaryTag);

                            Log.d(TAG, "Created new DiaryTag association: diary=" + diary.getBoxid() + ", tag=" + tag.getBoxId());
                        } else {
                            Log.d(TAG, "DiaryTag association already exists: diary=" + diary.getBoxid() + ", tag=" + tag.getBoxId());
                        }
                    }
                }

                // Matches the stored key without regard to case and links the diary to that
                // category. If no key matches, a category is created, with preset values only for
                // the six known keys.
                if (diary.getdExtraString2() != null && !diary.getdExtraString2().isEmpty()) {
                    String categoryKey = diary.getdExtraString2().trim();

                    Category category;
                    List<Category> existing = categoryBox.query()
                            .equal(Category_.key, categoryKey, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .build().find();
                    if (existing.isEmpty()) {
                        // If the category from backup doesn't exist, create it.
                        String color = "#E91E63"; // Default color
                        int order = 99; // Default order
                        boolean isDefault = false;

                        // Predefined values for the default categories
                        switch (categoryKey) {
                            // The switch compares case-sensitively. A new key "Work" falls to the
                            // defaults, order 99 and not a default category, while "work" gets
                            // order 2 and is marked as a default.
                            case "personal":
                                color = "#E91E63";
                                order = 1;
                                isDefault = true;
                                break;
                            case "work":
                                color = "#FF9800";
                                order = 2;
                                isDefault = true;
                                break;
                            case "travel":
                                color = "#2196F3";
                                order = 3;
                                isDefault = true;
                                break;
                            case "health":
                                color = "#4CAF50";
                                order = 4;
                                isDefault = true;
                                break;
                            case "learning":
                                color = "#9C27B0";
                                order = 5;
                                isDefault = true;
                                break;
                            case "goals":
                                color = "#FF5722";
                                order = 6;
                                isDefault = true;
                                break;
                        }
                        category = new Category(categoryKey, color, order, isDefault);
                        categoryBox.put(category);
                    } else {
                        category = existing.get(0);
                    }

                    // Now link the diary to this category using DiaryCategory junction table
                    List<DiaryCategory> existingLinks = diaryCategoryBox.query()
                            .equal(DiaryCategory_.diaryId, diary.getBoxid())
                            .and()
                            .equal(DiaryCategory_.categoryId, category.getBoxId())
                            .build().find();

                    // A diary gets at most one link to each category.
                    if (existingLinks.isEmpty()) {
                        DiaryCategory diaryCategory = new DiaryCategory();
                        diaryCategory.setDiaryId(diary.getBoxid());
                        diaryCategory.setCategoryId(category.getBoxId());
                        diaryCategory.setAssignedAt(System.currentTimeMillis());
                        diaryCategoryBox.put(diaryCategory);

                        Log.d(TAG, "Created new DiaryCategory association: diary=" + diary.getBoxid() + ", category=" + category.getBoxId());
                    } else {
                        Log.d(TAG, "DiaryCategory association already exists: diary=" + diary.getBoxid() + ", category=" + category.getBoxId());
                    }
                }
            } catch (Exception e) {
                // A failure here skips only this diary's remaining links; the diary itself is
                // already stored.
                Log.e(TAG, "Error migrating legacy data for diary " + diary.getBoxid(), e);
            }
        }
        
        // Clear the temporary list to release Diary entity references
        restoredDiaries.clear();
        
        // The count includes entries skipped as duplicates, so it can be larger than the number of
        // diaries added.
        Log.d(TAG, "insertBatchIntoDB: inserted " + entries.size() + " entries with tags/categories migrated");
    }

    /**
     * Reads one backup file from Drive; its text, the second part of the returned pair, goes to
     * insertIntoDB along with the progress numbers.
     */
    private void retrieveContents(String id, int callNo, int filesSize) {
        mDriveServiceHelper.readFile(id)
                .addOnSuccessListener(fileContents -> insertIntoDB(fileContents.second, callNo, filesSize))
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "Unable to read contents", exception);
                    // A failed read counts as finished; once all reads have finished the
                    // completion dialog opens anyway.
                    if (++restoreReadsDone >= filesSize) {
                        showRestoringCompleteDialog();
                    }
                });
    }

    /**
     * Restores one diary per file, counts the read as finished, and opens the completion dialog
     * when the count reaches filesSize.
     */
    private void insertIntoDB(String json, int callNo, int filesSize) {
        Gson gson = new Gson();
        // A file that isn't valid backup JSON makes fromJson throw, so this read is never counted.
        DiaryBackUp entry = gson.fromJson(json, DiaryBackUp.class);
        // This per-file path uses the same rule as insertBatchIntoDB, but it restores no tags or
        // categories.
        if (!existInDB(entry)) {
            diaryBox.put(new Diary(entry.getdTitle(), entry.getdMessage(),
                    entry.getdDate(), entry.getdMood(), 2, entry.getdExtraInt2()));
        }

        // The title shows this call's number, so with reads finishing out of order it can read 7
        // of 10 before 5 of 10.
        changeRestoreDialogContent(callNo, filesSize);
        // Completion depends on how many reads have finished, not on the call number.
        if (++restoreReadsDone >= filesSize) {
            showRestoringCompleteDialog();
        }
    }

    /**
     * Fills the restoring_progress text with the call number and total, for example 3 and 10.
     */
    private void changeRestoreDialogContent(int callNo, int filesSize) {
        if (restoreDialog != null)
            restoreDialog.setTitleText(String.format(getString(R.string.restoring_progress), callNo, filesSize));
    }

    /**
     * Broadcasts before changing the dialog so other screens reload the restored diaries. It then
     * lowers the restoring flag and turns the progress dialog into a success dialog.
     */
    private void showRestoringCompleteDialog() {
        // Notify the rest of the app
        broadcastRestore();
        MyBaseActivity.restoring = false;
        if (restoreDialog != null) {
            restoreDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE, Constants.getThemePrimaryDarkColor());
            restoreDialog.setTitleText(getString(R.string.done))
                    .showCancelButton(false)
                    .showContentText(false)
                    .setConfirmText(getString(R.string.okay))
                    .setConfirmClickListener(dialog -> {
                        dismissRestoreDialog();
                    });
        }
    }

    /**
     * Sends a local broadcast on Constants.EVENT carrying Constants.MESSAGE_RESTORE, which other
     * parts of the app can listen for.
     */
    private void broadcastRestore() {
        Intent intent = new Intent(Constants.EVENT);
        intent.putExtra(Constants.MESSAGE, Constants.MESSAGE_RESTORE);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * Confirming goes through signIn with RESTORE, which skips account selection and asks for
     * Drive authorization directly.
     */
    private void showRestoreAlertMessageToUser() {
        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.restore))
                .setContentText(getString(R.string.all_existing_diary_data_restore_msg))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.no_cancel))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    signIn(OPERATION.RESTORE);
                    sweetAlertDialog.cancel();
                })
                .setCancelClickListener(SweetAlertDialog::cancel);
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Can't be cancelled; it stays until it becomes the success dialog or dismissRestoreDialog
     * closes it.
     */
    private void showRestoringDialog() {
        restoreDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        restoreDialog.getProgressHelper().setBarColor(Constants.getThemePrimaryDarkColor());
        restoreDialog.setTitleText(getString(R.string.restoring));
        restoreDialog.setCancelable(false);
        restoreDialog.show();
    }

    /**
     * Android Async Task which reads the files from the
     * downloaded zip and inserts into Database
     */
    class UnZipAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a background thread. It reads each zip entry as one backup JSON and hands the
         * parsed entries to insertBatchIntoDB.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            ArrayList<DiaryBackUp> diaries = new ArrayList<>();
            // An IOException ends the loop. A zip that doesn't open leaves the diaries as they
            // were; batches already passed to insertBatchIntoDB stay in the database. Either way
            // onPostExecute ends the restore without reporting it done.
            try (ZipFile zipFile = new ZipFile(getOutputZipFilePath(DIARY_ZIP_DOWNLOADED))) {
                // Runs only after the zip has opened, so a download that can't be opened keeps the
                // diaries.
                removeAllDiaries();
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                Gson gson = new Gson();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    StringBuilder s = new StringBuilder();
                    InputStream in = zipFile.getInputStream(entry);
                    // With no charset given, InputStreamReader uses the platform default, UTF-8 on
                    // Android, which matches the UTF-8 written by ZipAsync.
                    BufferedReader bf = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // readLine drops line breaks. Gson's compact output escapes newlines inside
                    // strings, so joining the lines rebuilds the same JSON text.
                    while ((line = bf.readLine()) != null) {
                        s.append(line);
                    }
                    bf.close();
                    in.close();
                    DiaryBackUp diaryBackUp = gson.fromJson(s.toString(), DiaryBackUp.class);
                    diaries.add(diaryBackUp);
                    // Entries go to insertBatchIntoDB in batches of 1000, so the list of parsed
                    // backups never grows past that. With 2,500 entries the calls get 1000, then
                    // 1000, then the last 500 after the loop.
                    if (diaries.size() == 1000) {
                        insertBatchIntoDB(diaries);
                        diaries.clear();
                    }
                }

                // Sends the last partial batch; with 2,500 entries these are the final 500.
                if (!diaries.isEmpty())
                    insertBatchIntoDB(diaries);

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean restored) {
            // On success the completion dialog opens and the broadcast goes out.
            if (restored) {
                showRestoringCompleteDialog();
            } else {
                // Screens reload whatever a read that failed part way left in the database.
                broadcastRestore();
                dismissRestoreDialog();
            }
            // Runs in both cases, removing the downloaded zip along with anything else in the temp
            // folder.
            cleanTempFolder();
        }
    }

    /**
     * The step the sign-in flow leads to: NONE only signs in and shows the account, BACKUP uploads
     * a zip, and RESTORE replaces the diaries from Drive.
     */
    public enum OPERATION {
        NONE,
        BACKUP,
        RESTORE
    }

}
