package diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.print.PrintAttributes;
import android.text.Html;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Toast;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Starts the app the way Android does (README): Robolectric creates the Application of the manifest
 * and its LAUNCHER activity, every activity that one starts is started in turn until the screen
 * settles; optional user actions (-Dactions) are played on the screen reached. It then prints the
 * screen (activity and visible texts) and saves a picture of it as target/screen.png.
 * The app's data is kept in target/app-state between runs; -Dfresh=true starts as a fresh install.
 * Not part of the test suite (surefire excludes it); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.Printer.class)
public class StartApp {
    /** The device's print service: it takes the job and says so, with the text of the page printed. */
    @Implements(PrintManager.class)
    public static class Printer {
        /** The web page that has just loaded: a screen prints it once it has (PrintActivity). */
        static WebView page;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            System.out.println("sent to the printer: " + name + " (" + attributes.getMediaSize().getId() + ")");
            ShadowWebView.LoadDataWithBaseURL loaded = page == null ? null : shadowOf(page).getLastLoadDataWithBaseURL();
            if (loaded != null) System.out.println("  page: " + Html.fromHtml(loaded.data, Html.FROM_HTML_MODE_COMPACT)
                    .toString().replace("\uFFFC", "").trim().replaceAll("\\s*\n\\s*", " / "));
            return null;
        }
    }

    /** The device's speech engine: an app that answers the voice-data check. */
    private static final ComponentName SPEECH_CHECK = new ComponentName("tts.engine", "tts.engine.CheckVoiceData");
    private TextToSpeech speechStarted;
    private int spoken;

    private final Path state = Path.of("target", "app-state");
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private final Map<Activity, Intent> requests = new HashMap<>();
    /** The permission request the app waits on (the device's dialog is open), and the screen that made it. */
    private ShadowActivity.IntentForResult permissionRequest;
    private Activity permissionAsker;
    private int toastsShown;
    private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GooglePlayDevice.setUp(app);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SPEECH_CHECK);
        IntentFilter speechCheck = new IntentFilter(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        speechCheck.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SPEECH_CHECK, speechCheck);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        Camera.CameraInfo frontCamera = new Camera.CameraInfo();
        frontCamera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, frontCamera);
        if (Boolean.getBoolean("fingerprint")) {
            // a sensor with one enrolled finger
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
        }
        if (Boolean.getBoolean("fresh")) deleteTree(state);
        copyTree(state, app.getDataDir().toPath());
        // the permissions granted in earlier runs stay granted, as on a device
        Path granted = state.resolve("granted-permissions");
        if (Files.exists(granted)) shadowOf(app).grantPermissions(Files.readAllLines(granted).toArray(new String[0]));
        // and the alarms the app set stay set (time, interval, request code, receiver)
        Path alarms = state.resolve("alarms");
        for (String line : Files.exists(alarms) ? Files.readAllLines(alarms) : List.<String>of()) {
            String[] alarm = line.split(" ");
            app.getSystemService(AlarmManager.class).setRepeating(AlarmManager.RTC, Long.parseLong(alarm[0]), Long.parseLong(alarm[1]),
                    PendingIntent.getBroadcast(app, Integer.parseInt(alarm[2]), new Intent().setComponent(new ComponentName(app, alarm[3])),
                            PendingIntent.FLAG_IMMUTABLE));
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        startAndSettle(launch);

        String actions = System.getProperty("actions", "");
        for (String action : actions.split(";")) {
            if (!action.isBlank()) {
                System.out.println("> " + action.trim());
                perform(action.trim());
                settle();
            }
        }

        Activity top = top();
        if (top.isFinishing() || top.isDestroyed()) {
            System.out.println("The app closed: no screen of it is left");
        } else {
            System.out.println("Screen: " + top.getClass().getName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : top.getWindow().getDecorView();
            if (root != top.getWindow().getDecorView()) System.out.println("Dialog on top:");
            printTexts(root, "  ");
            savePicture(root, new File("target/screen.png"));
            System.out.println("Picture: target/screen.png");
        }

        for (ActivityController<? extends Activity> c : controllers) toBackground(c);
        shadowOf(Looper.getMainLooper()).idle();
        deleteTree(state);
        copyTree(app.getDataDir().toPath(), state);
        List<String> grants = new ArrayList<>();
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) grants.add(permission);
        }
        Files.write(state.resolve("granted-permissions"), grants);
        List<String> alarmsSet = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            if (operation.isBroadcast()) alarmsSet.add(alarm.getTriggerAtMs() + " " + alarm.getIntervalMs() + " "
                    + operation.getRequestCode() + " " + operation.getSavedIntent().getComponent().getClassName());
        }
        Files.write(alarms, alarmsSet);
    }

    private Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return controllers.get(controllers.size() - 1).get();
    }

    private void startAndSettle(Intent intent) throws ClassNotFoundException {
        start(intent);
        settle();
    }

    /** As Android does: the screen below pauses, the new one starts and resumes, then the one below stops. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = controllers.isEmpty() ? null : controllerOf(top());
        if (previous != null && state(previous).isAtLeast(Lifecycle.State.RESUMED)) previous.pause();
        controllers.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null) {
            if (state(previous).isAtLeast(Lifecycle.State.STARTED)) previous.stop();
            if (previous.get().isFinishing()) finish(previous);
        }
    }

    private static Lifecycle.State state(ActivityController<? extends Activity> c) {
        return ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
    }

    /**
     * Ends a finishing screen as Android does: it pauses, its result goes to the screen that asked for
     * it, the screen now on top resumes, then the finishing one stops and is destroyed.
     */
    private void finish(ActivityController<? extends Activity> c) {
        if (state(c).isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        Intent request = requests.remove(c.get());
        Activity caller = callers.remove(c.get());
        if (caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        }
        ActivityController<? extends Activity> below = controllerOf(top());
        if (below != null && below != c && !below.get().isDestroyed()) {
            if (!state(below).isAtLeast(Lifecycle.State.STARTED)) below.restart();
            if (!state(below).isAtLeast(Lifecycle.State.RESUMED)) below.resume();
        }
        if (state(c).isAtLeast(Lifecycle.State.STARTED)) c.stop();
        c.destroy();
    }

    /** A screen that leaves the front: it pauses, then stops. */
    private static void toBackground(ActivityController<? extends Activity> c) {
        if (state(c).isAtLeast(Lifecycle.State.RESUMED)) c.pause();
        if (state(c).isAtLeast(Lifecycle.State.STARTED)) c.stop();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : controllers) if (c.get() == activity) return c;
        return null;
    }

    /** Runs the main looper and follows started activities and finished ones until nothing changes. */
    private void settle() throws ClassNotFoundException {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            boolean changed = false;
            // started activities are recorded app-wide: the screen on top started them
            Activity caller;
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(caller = top()).getNextStartedActivityForResult()) != null) {
                Intent next = forResult.intent;
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(caller.getPackageName())) {
                    if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
                        shadowOf(caller).receiveResult(next, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent()
                                .putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<>(List.of("en-US"))));
                        changed = true;
                        continue;
                    }
                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                        permissionRequest = forResult;
                        permissionAsker = caller;
                        System.out.println("asks for permission: " + String.join(", ", next.getStringArrayExtra(
                                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (answer: allow or deny)");
                        continue;
                    }
                    Intent shared = Intent.ACTION_CHOOSER.equals(next.getAction())
                            ? next.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : next;
                    System.out.println("sent to another app: " + shared.getAction() + " "
                            + (shared.getData() != null ? shared.getData() : shared.getStringExtra(Intent.EXTRA_TEXT)));
                    continue;
                }
                System.out.println("started " + next.getComponent().getShortClassName());
                start(next);
                if (forResult.requestCode >= 0) {
                    callers.put(top(), caller);
                    requests.put(top(), next);
                }
                changed = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    finish(c);
                    changed = true;
                }
            }
            ActivityController<? extends Activity> topController = controllerOf(top());
            if (topController != null && !topController.get().isDestroyed()
                    && !state(topController).isAtLeast(Lifecycle.State.RESUMED)) {
                if (!state(topController).isAtLeast(Lifecycle.State.STARTED)) topController.restart();
                topController.resume();
                changed = true;
            }
            changed |= deviceServices();
            if (!changed && !backgroundWorkArrived()) return;
        }
    }

    /**
     * What the device does by itself: web pages finish loading, a new speech engine reports that it is
     * ready; the toasts and notifications shown and what the engine speaks are printed.
     */
    private boolean deviceServices() {
        for (WebView page : views(top().getWindow().getDecorView(), WebView.class)) {
            Printer.page = page;
            shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        }
        List<Toast> toasts = shadowOf(top().getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        for (Notification posted : shadowOf(top().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notificationsShown.add(posted)) System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech == null) return false;
        ShadowTextToSpeech engine = Shadow.extract(speech);
        boolean changed = false;
        if (speech != speechStarted) {
            speechStarted = speech;
            spoken = 0;
            engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            changed = true;
        }
        List<String> texts = engine.getSpokenTextList();
        for (; spoken < texts.size(); spoken++) System.out.println("spoken: " + texts.get(spoken).replace("\n", " / "));
        return changed;
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Gives work on other threads (uploads, downloads) some real time to post its results. */
    private static boolean backgroundWorkArrived() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) return true;
        }
        return false;
    }

    /**
     * click:X, tap:X (a finger tap, e.g. on a list row), longclick:X (X an id name or a visible text),
     * tapat:X@fx,fy (a tap at a point, fractions of X's size), draw:X=0,4,8 (a finger drawn through the
     * cells of a 3 x 3 grid), type:id=text, select:id=text (an item of a drop-down list), ime:id (the
     * field's keyboard action, e.g. search), tab:N (the N-th tab), allow / deny (the permission
     * request open; while one is open, nothing else is done), fingerprint:ok / fingerprint:fail (a
     * finger on the sensor), home (the Home button, then the app's icon), alarm (the next alarm set
     * goes off), back.
     */
    private void perform(String action) {
        Activity top = top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top.getWindow().getDecorView();
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        if (permissionRequest != null && !verb.equals("allow") && !verb.equals("deny")) {
            System.out.println("refused: the device's permission dialog is open (answer: allow or deny)");
            return;
        }
        switch (verb) {
            case "home":
                // the Home button sends the app's screen to the background, the app's icon brings it back
                ActivityController<? extends Activity> shown = controllerOf(top);
                toBackground(shown);
                shadowOf(Looper.getMainLooper()).idle();
                shown.restart();
                shown.resume();
                break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf(top.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next == null) System.out.println("no alarm is set");
                else alarms.fireAlarm(next);
                break;
            case "back":
                if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
                else top.onBackPressed();
                break;
            case "tab":
                // as a tap on the tab's icon, with the pager's page change ended at once
                int pagerId = top.getResources().getIdentifier("container", "id", top.getPackageName());
                View pager = top.findViewById(pagerId);
                if (pager instanceof ViewPager) ((ViewPager) pager).setCurrentItem(Integer.parseInt(arg), false);
                else findTabs(root).getTabAt(Integer.parseInt(arg)).select();
                break;
            case "click":
                find(root, top, arg, false, true).performClick();
                break;
            case "tapat":
                String[] where = arg.split("@")[1].split(",");
                touch(root, find(root, top, arg.split("@")[0], true, false),
                        new float[][]{{Float.parseFloat(where[0]), Float.parseFloat(where[1])}});
                break;
            case "draw":
                String[] dots = arg.substring(arg.indexOf('=') + 1).split(",");
                float[][] points = new float[dots.length][];
                for (int i = 0; i < dots.length; i++) {
                    int dot = Integer.parseInt(dots[i].trim());
                    points[i] = new float[]{(dot % 3 + 0.5f) / 3, (dot / 3 + 0.5f) / 3};
                }
                touch(root, find(root, top, arg.substring(0, arg.indexOf('=')), true, false), points);
                break;
            case "select":
                select(find(root, top, arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
                break;
            case "allow":
            case "deny":
                if (permissionRequest == null) {
                    System.out.println("no permission request is open");
                    break;
                }
                TestKit.answerPermission(permissionAsker, permissionRequest.requestCode, permissionRequest.intent
                        .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"), verb.equals("allow"));
                permissionRequest = null;
                break;
            case "fingerprint":
                if (arg.equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "tap":
                tap(root, find(root, top, arg, true, false));
                break;
            case "ime":
                TextView editor = (TextView) find(root, top, arg);
                editor.onEditorAction(editor.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            case "longclick":
                find(root, top, arg, false, true).performLongClick();
                break;
            case "type":
                View field = find(root, top, arg.substring(0, arg.indexOf('=')));
                ((EditText) field).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static TabLayout findTabs(View view) {
        if (view instanceof TabLayout) return (TabLayout) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TabLayout found = findTabs(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger tap at the middle of the view, sent through the window (list rows take touches, not clicks). */
    private static void tap(View root, View view) {
        touch(root, view, new float[][]{{0.5f, 0.5f}});
    }

    /** A finger that goes down at the first point of the view (fractions of its size), moves through the others, and lifts. */
    private static void touch(View root, View view, float[][] points) {
        // the window is drawn first, as on a device: some controls lay themselves out while drawing
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            float[] p = points[Math.min(i, points.length - 1)];
            float x = at[0] - origin[0] + view.getWidth() * p[0], y = at[1] - origin[1] + view.getHeight() * p[1];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50L * i, action, x, y, 0));
        }
    }

    /** Picks the item with this text in a drop-down list (a Spinner or an AutoCompleteTextView). */
    private static void select(View view, String text) {
        Adapter adapter = view instanceof AdapterView ? ((AdapterView<?>) view).getAdapter()
                : ((AutoCompleteTextView) view).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, (ViewGroup) view.getParent());
            boolean match = String.valueOf(adapter.getItem(i)).equals(text)
                    || (item instanceof TextView && text.contentEquals(((TextView) item).getText()));
            if (!match) continue;
            if (view instanceof AdapterView) {
                ((AdapterView<?>) view).setSelection(i);
            } else {
                // the user's tap on the item in the open drop-down list
                AutoCompleteTextView field = (AutoCompleteTextView) view;
                field.showDropDown();
                ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
                list.performItemClick(item, i, adapter.getItemId(i));
            }
            return;
        }
        throw new IllegalArgumentException("no item " + text);
    }

    private View find(View root, Activity activity, String key) {
        return find(root, activity, key, false, false);
    }

    /**
     * onScreen: only a view within the window's visible area; finger: only one that a finger
     * reaches, as the screen is printed (visible, not on a pager page out of sight) and enabled.
     */
    private View find(View root, Activity activity, String key, boolean onScreen, boolean finger) {
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        View view = null;
        for (View v : id != 0 ? views(root, View.class) : List.<View>of()) {
            if (v.getId() == id && (!finger || reached(v))) {
                view = v;
                break;
            }
        }
        if (view == null) view = findByText(root, key, onScreen, finger);
        if (view == null) throw new IllegalArgumentException("nothing on screen named " + key + (finger ? " (visible and enabled)" : ""));
        return view;
    }

    private static boolean reached(View view) {
        if (!view.isEnabled() || !view.isShown()) return false;
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (outOfSight((View) v.getParent(), v)) return false;
        }
        return true;
    }

    /** A pager shows only the page under its scroll position. */
    private static boolean outOfSight(View parent, View child) {
        return parent instanceof ViewPager && (child.getRight() <= parent.getScrollX()
                || child.getLeft() >= parent.getScrollX() + parent.getWidth());
    }

    private View findByText(View view, String text, boolean onScreen, boolean finger) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // the clickable view that holds the text, or the row of a list that shows it
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View
                    && !(clickable.getParent() instanceof AdapterView)) clickable = (View) clickable.getParent();
            View hit = clickable.isClickable() ? clickable : view;
            return !finger || reached(hit) ? hit : null;
        }
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return !finger || reached(view) ? view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text, onScreen, finger);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + text.toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (outOfSight(group, child)) continue;
                printTexts(child, indent);
            }
        }
    }

    private void savePicture(View root, File file) throws IOException {
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // A drawing by hand does not move the drawing time on, so animations that frame started (e.g.
        // the Home list's layout animation) would stay at their first step: end them, draw again.
        endAnimations(root);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                try {
                    Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                } catch (NoSuchFileException gone) {
                    // the app removed it (e.g. a preferences file being rewritten) while it was copied
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException failure) throws IOException {
                if (failure instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
                throw failure;
            }
        });
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) paths.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
        }
    }
}
