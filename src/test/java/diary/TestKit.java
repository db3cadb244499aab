package diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import org.joda.time.LocalDate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import diary.activities.HomeActivity;
import diary.activities.MyBaseActivity;
import diary.activities.SplashActivity;
import diary.fragments.SettingsFragment;
import diary.modal.Category;
import diary.modal.CategoryHelper;
import diary.modal.Diary;
import diary.modal.DiaryBackUp;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.modal.Q;
import diary.modal.Tag;
import diary.modal.TagCompatibilityHelper;
import diary.modal.TagHelper;
import diary.plus.pinlockview.PinLockView;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.PrefManager;
import drive.server.DriveServer;
import io.objectbox.Box;
import io.objectbox.BoxStore;

/** The tests' shared steps: the main looper, the app's start and screens, taps, dialogs, the store, Drive. */
public final class TestKit {
    private TestKit() {
    }

    // ---- the main looper

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---- the app's start and its screens

    /** A later launch (onboarding done) with the app's static flags as after a fresh start. */
    public static void laterLaunch() {
        new PrefManager(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        for (String flag : new String[]{"isAppLocked", "isAppActive", "shouldLock", "ShareIsActive",
                "AccountSelectionIsActive", "PurchaseIsActive"}) {
            ReflectionHelpers.setStaticField(MyBaseActivity.class, flag, false);
        }
        diary.workers.SneakPeekHelper.ResetFailedAttempts();
        // FileProvider keeps the files folder of the first test run in this class loader
        ReflectionHelpers.setStaticField(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** The app's first screen (the quotes imported) and the one it leads to. */
    public static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(10);
        return next(splash);
    }

    /** A later launch from the launcher: SplashActivity opens HomeActivity. */
    public static ActivityController<HomeActivity> home() {
        laterLaunch();
        ActivityController<HomeActivity> home = build(HomeActivity.class, launch());
        idle();
        return home;
    }

    /**
     * The home screen as the start leaves it (the quotes imported, the "what's new" prompt seen unless
     * asked for); the search task runs its background part in line.
     */
    public static ActivityController<HomeActivity> startHome(boolean whatsNew) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (store().boxFor(Q.class).count() == 0) store().boxFor(Q.class).put(new Q("Write every day.", "Anon"));
        if (!whatsNew) Constants.setShowWhatsNew();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(100);
        return home;
    }

    /** The next screen started (the system's permission dialog is left out). */
    public static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    private static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        if (intent != null) {
            assertNotNull("nothing started", intent.getComponent());
            assertEquals(cls.getName(), intent.getComponent().getClassName());
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Starts the activity the intent names, as Android would, and runs 3 seconds (the screens' delayed steps). */
    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = build(cls, intent);
        idle(3000);
        return c;
    }

    /** Starts the screen the activity asked for, with the intent it sent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        ActivityController<T> c = build(cls, next(from));
        idle(100);
        return c;
    }

    /** Opens the screen the click on view asks for, as Android does over the screen under it. */
    public static <T extends Activity> ActivityController<T> openOver(ActivityController<?> under, View view, Class<T> cls) {
        view.performClick();
        idle();
        under.pause();
        ActivityController<T> top = follow(under.get(), cls);
        under.stop();
        idle();
        return top;
    }

    /** Back on top, which closes it, and the screen under it comes back. */
    public static void back(ActivityController<?> top, ActivityController<?> under) {
        top.get().onBackPressed();
        top.pause();
        under.restart().resume();
        top.stop().destroy();
        idle();
    }

    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (F) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // ---- what a user does

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle(3000);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A finger tap at (x, y) of view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    /** A finger tap on a list row (the lists take touches, not clicks). */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    /** Taps the confirm (yes) or cancel button of the SweetAlertDialog on top. */
    public static void answerDialog(boolean confirm) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.findViewById(confirm ? diary.plus.library.R.id.confirm_button : diary.plus.library.R.id.cancel_button)
                .performClick();
        idle(3000);
    }

    /** The title of the SweetAlertDialog on top. */
    public static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(diary.plus.library.R.id.title_text)).getText().toString();
    }

    /** The message of the SweetAlertDialog on top. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(diary.plus.library.R.id.content_text)).getText().toString();
    }

    /** Answers the system's permission dialog shown last, as the user would. */
    public static void answerPermission(Activity a, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        answerPermission(a, request.requestCode, request.requestedPermissions, grant);
    }

    /** Answers the permission request with this code that the activity made. */
    public static void answerPermission(Activity a, int requestCode, String[] permissions, boolean grant) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(a.getApplication()).grantPermissions(permissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        idle(3000);
    }

    /** Taps the digits on a PIN keypad. */
    public static void tapPin(PinLockView keypad, String digits) {
        for (char c : digits.toCharArray()) {
            View key = findText(keypad, String.valueOf(c));
            assertNotNull("no key " + c, key);
            key.performClick();
        }
        idle(3000);
    }

    /** Draws a pattern with one finger through the dots (ids 0..8, row by row). */
    public static void draw(PatternLockView view, int... dots) {
        float cw = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float ch = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * cw;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * ch;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle(3000);
    }

    // ---- views

    public static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of the given class in the tree of v. */
    public static <V extends View> V findView(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = findView(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What row `position` shows in the view `id` (title, text, category...). */
    public static CharSequence rowText(RecyclerView list, int position, int id) {
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            idle(100);
        }
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText();
    }

    /** The titles of the rows a list shows, top to bottom. */
    public static List<String> rowTitles(RecyclerView list) {
        idle(100);
        List<String> titles = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return titles;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(rowText(list, i, R.id.diaryTitle).toString());
        }
        return titles;
    }

    // ---- settings, broadcasts, files

    public static void put(String key, Object value) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, (String) value);
        e.commit();
    }

    /** A PIN lock with its two secret questions, as the PIN steps store it. */
    public static void pinSet(String pin) {
        put("diary.plus.plus.pin", pin);
        put("diary.plus.plus.pinenabled", true);
        put("diary.plus.plus.sectetQues1", "First pet?");
        put("diary.plus.plus.answer1", "Rex");
        put("diary.plus.plus.sectetQues2", "Home town?");
        put("diary.plus.plus.answer2", "Oslo");
    }

    /** Collects the Constants.MESSAGE of every Constants.EVENT broadcast. */
    public static List<String> messages(Context context) {
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                messages.add(intent.getStringExtra(Constants.MESSAGE));
            }
        }, new IntentFilter(Constants.EVENT));
        return messages;
    }

    /**
     * The folder of the "Feedback" collection of the Firestore stand-in (its documents are JSON
     * files under the system property firestore.dir, set here before the first use).
     */
    public static java.io.File feedbackFolder() {
        if (System.getProperty("firestore.dir") == null) {
            System.setProperty("firestore.dir", new java.io.File("target/firestore").getAbsolutePath());
        }
        return new java.io.File(System.getProperty("firestore.dir"), "Feedback");
    }

    // ---- the store

    public static BoxStore store() {
        return ((MyApp) RuntimeEnvironment.getApplication()).getBoxStore();
    }

    public static Box<Diary> diaries() {
        return store().boxFor(Diary.class);
    }

    public static TagHelper tags() {
        return new TagHelper(store().boxFor(Tag.class), store().boxFor(DiaryTag.class));
    }

    public static CategoryHelper categories() {
        return new CategoryHelper(RuntimeEnvironment.getApplication(), store().boxFor(Category.class),
                store().boxFor(DiaryCategory.class), diaries());
    }

    public static List<String> tagNames(long diaryId) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags().getTagsForDiary(diaryId)) names.add(tag.getName());
        return names;
    }

    /** Local midnight of a day, as the editor dates entries. */
    public static long day(int year, int month, int dayOfMonth) {
        return new LocalDate(year, month, dayOfMonth).toDate().getTime();
    }

    /** An entry stored as the editor stores it: tag links with their comma string, and the category if given. */
    public static long entry(String title, String text, long date, int mood, int favourite, String category, String... tagNames) {
        long id = diaries().put(new Diary(title, text, date, mood, 0, favourite));
        new TagCompatibilityHelper(diaries(), tags()).saveTags(id, Arrays.asList(tagNames));
        categories().initializeDefaultCategories();
        if (category != null) categories().associateCategoryWithDiaryByKey(id, category);
        return id;
    }

    // ---- the Settings screen and Google Drive

    /** A plain activity showing only the Settings screen. */
    public static class SettingsHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
            }
        }
    }

    /**
     * The Settings screen in a plain activity on a device with Google Play, its Drive client pointed
     * (drive.root.url) at the Drive replacement started in-process; a Drive client of the test's own
     * looks at what the app stored there.
     */
    public static final class SettingsScreen {
        public static final String FOLDER = "Diary++__BACKUP__DO_NOT_DELETE";
        public static final String ZIP = "DIARY++__BACKUP__DO_NOT_DELETE.zip";

        public final Application app = RuntimeEnvironment.getApplication();
        public final List<String> broadcasts = messages(app);
        private final DriveServer server;
        private final Drive drive;
        private ActivityController<SettingsHost> host;

        public SettingsScreen(Path driveFolder) throws IOException {
            GooglePlayDevice.setUp(app);
            server = DriveServer.start(driveFolder, 0);
            System.setProperty("drive.root.url", server.rootUrl());
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                    request -> request.getHeaders().setAuthorization("Bearer test"))
                    .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        }

        public void close() {
            if (host != null) host.pause().stop().destroy();
            server.stop();
            System.clearProperty("drive.root.url");
        }

        public SettingsScreen open() {
            host = Robolectric.buildActivity(SettingsHost.class).setup();
            idle();
            return this;
        }

        public View view(int id) {
            return host.get().findViewById(id);
        }

        public void click(int id) {
            view(id).performClick();
            idle();
        }

        /** Turns on "Back up to Google Drive" and accepts the explanation: the sign-in. */
        public void signIn() {
            click(R.id.backupSwitch);
            assertEquals(app.getString(R.string.backup_and_restore), dialogTitle());
            answerDialog(true);
        }

        /** Presses Back up or Restore, accepts, and waits for the "Done" dialog. */
        public void run(int button) {
            click(button);
            answerDialog(true);
            waitFor(this::showsSuccess);
            assertEquals(app.getString(R.string.done), dialogTitle());
        }

        /** Presses Back up or Restore, accepts, and waits until its progress dialog has closed. */
        public void runUntilClosed(int button) {
            click(button);
            android.app.Dialog asked = ShadowDialog.getLatestDialog();
            answerDialog(true);
            waitFor(() -> ShadowDialog.getLatestDialog() != asked && !ShadowDialog.getLatestDialog().isShowing());
        }

        /** Google Drive goes out of reach. */
        public void driveDown() {
            server.stop();
        }

        /** The dialog on top shows the success tick. */
        public boolean showsSuccess() {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && d.findViewById(diary.plus.library.R.id.success_frame).getVisibility() == View.VISIBLE;
        }

        /** Runs the main looper (and time) while the Drive client and the zip tasks work in the background. */
        private static void waitFor(BooleanSupplier done) {
            long end = System.currentTimeMillis() + 30_000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) fail("timed out");
                idle(100);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /** "title|message|date|mood|favourite|category|tags" of every stored entry, for comparing field by field. */
        public List<String> describeEntries() {
            List<String> out = new ArrayList<>();
            for (Diary d : diaries().getAll()) {
                List<String> names = tagNames(d.getBoxid());
                names.sort(null);
                Category c = categories().getCategoryForDiary(d.getBoxid());
                out.add(d.getdTitle() + "|" + d.getdMessage() + "|" + d.getdDate() + "|" + d.getdMood() + "|"
                        + d.getdExtraInt2() + "|" + (c == null ? null : c.getKey()) + "|" + names);
            }
            out.sort(null);
            return out;
        }

        private List<File> find(String q) throws IOException {
            return drive.files().list().setQ(q).setFields("files(id, name, parents, modifiedTime)").execute().getFiles();
        }

        public List<File> folders() throws IOException {
            return find("name='" + FOLDER + "' and mimeType = 'application/vnd.google-apps.folder'");
        }

        public List<File> zips(String folderId) throws IOException {
            return find("name='" + ZIP + "' and '" + folderId + "' in parents");
        }

        /** The entries of a backup zip on Drive, by entry name. */
        public Map<String, DiaryBackUp> readZip(String fileId) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            drive.files().get(fileId).executeMediaAndDownloadTo(bytes);
            Map<String, DiaryBackUp> entries = new LinkedHashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    entries.put(e.getName(), new Gson().fromJson(new String(zip.readAllBytes(), StandardCharsets.UTF_8), DiaryBackUp.class));
                }
            }
            return entries;
        }

        public String createFolder() throws IOException {
            return drive.files().create(new File().setName(FOLDER).setMimeType("application/vnd.google-apps.folder")).execute().getId();
        }

        /** Puts a file into the backup folder, as an earlier version of the app left it. */
        public void upload(String folderId, String name, String type, byte[] content) throws IOException {
            drive.files().create(new File().setName(name).setParents(List.of(folderId)), new ByteArrayContent(type, content)).execute();
        }

        public static byte[] zipOf(Map<String, String> jsonByName) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, String> e : jsonByName.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            return bytes.toByteArray();
        }
    }
}
