package diary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import diary.GooglePlayDevice;
import diary.R;
import diary.modal.Category;
import diary.modal.CategoryHelper;
import diary.modal.Diary;
import diary.modal.DiaryBackUp;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.modal.Tag;
import diary.modal.TagCompatibilityHelper;
import diary.modal.TagHelper;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import drive.server.DriveServer;
import io.objectbox.Box;
import io.objectbox.BoxStore;

/**
 * The Settings screen in a plain activity on a device with Google Play, its Drive client pointed
 * (drive.root.url) at the Drive replacement started in-process; a Drive client of the test's own
 * looks at what the app stored there. Also the store's boxes and helpers to write and read entries.
 */
final class SettingsScreen {
    static final String FOLDER = "Diary++__BACKUP__DO_NOT_DELETE";
    static final String ZIP = "DIARY++__BACKUP__DO_NOT_DELETE.zip";

    final Application app = RuntimeEnvironment.getApplication();
    final DriveServer server;
    final Drive drive;
    final BoxStore store = ((MyApp) app).getBoxStore();
    final Box<Diary> diaries = store.boxFor(Diary.class);
    final TagHelper tags = new TagHelper(store.boxFor(Tag.class), store.boxFor(DiaryTag.class));
    final CategoryHelper categories = new CategoryHelper(app, store.boxFor(Category.class), store.boxFor(DiaryCategory.class), diaries);
    final List<String> broadcasts = new ArrayList<>();
    private ActivityController<SettingsHost> host;

    SettingsScreen(Path driveFolder) throws IOException {
        GooglePlayDevice.setUp(app);
        server = DriveServer.start(driveFolder, 0);
        System.setProperty("drive.root.url", server.rootUrl());
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra(Constants.MESSAGE));
            }
        }, new IntentFilter(Constants.EVENT));
    }

    void close() {
        if (host != null) host.pause().stop().destroy();
        server.stop();
        System.clearProperty("drive.root.url");
    }

    SettingsScreen open() {
        host = Robolectric.buildActivity(SettingsHost.class).setup();
        idle();
        return this;
    }

    View view(int id) {
        return host.get().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    void confirm() {
        dialog().findViewById(diary.plus.library.R.id.confirm_button).performClick();
        idle();
    }

    /** Turns on "Back up to Google Drive" and accepts the explanation: the sign-in. */
    void signIn() {
        click(R.id.backupSwitch);
        assertEquals(app.getString(R.string.backup_and_restore), dialog().getTitleText());
        confirm();
    }

    /** Presses Back up or Restore, accepts, and waits for the "Done" dialog. */
    void run(int button) {
        click(button);
        confirm();
        waitFor(this::showsSuccess);
        assertEquals(app.getString(R.string.done), dialog().getTitleText());
    }

    /** The dialog on top shows the success tick. */
    boolean showsSuccess() {
        return dialog().isShowing() && dialog().findViewById(diary.plus.library.R.id.success_frame).getVisibility() == View.VISIBLE;
    }

    /** Runs the main looper (and time) while the Drive client and the zip tasks work in the background. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- entries

    long entry(String title, String message, long date, int mood, int favourite, String category, String... tagNames) {
        long id = diaries.put(new Diary(title, message, date, mood, 0, favourite));
        new TagCompatibilityHelper(diaries, tags).saveTags(id, List.of(tagNames));
        categories.initializeDefaultCategories();
        if (category != null) categories.associateCategoryWithDiaryByKey(id, category);
        return id;
    }

    void emptyStore() {
        store.removeAllObjects();
    }

    /** "title|message|date|mood|favourite|category|tags" of every stored entry, for comparing field by field. */
    List<String> describeEntries() {
        List<String> out = new ArrayList<>();
        for (Diary d : diaries.getAll()) {
            List<String> names = new ArrayList<>();
            for (Tag t : tags.getTagsForDiary(d.getBoxid())) names.add(t.getName());
            names.sort(null);
            Category c = categories.getCategoryForDiary(d.getBoxid());
            out.add(d.getdTitle() + "|" + d.getdMessage() + "|" + d.getdDate() + "|" + d.getdMood() + "|"
                    + d.getdExtraInt2() + "|" + (c == null ? null : c.getKey()) + "|" + names);
        }
        out.sort(null);
        return out;
    }

    // ---- Drive

    List<File> find(String q) throws IOException {
        return drive.files().list().setQ(q).setFields("files(id, name, parents, modifiedTime)").execute().getFiles();
    }

    List<File> folders() throws IOException {
        return find("name='" + FOLDER + "' and mimeType = 'application/vnd.google-apps.folder'");
    }

    List<File> zips(String folderId) throws IOException {
        return find("name='" + ZIP + "' and '" + folderId + "' in parents");
    }

    /** The entries of a backup zip on Drive, by entry name. */
    Map<String, DiaryBackUp> readZip(String fileId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        drive.files().get(fileId).executeMediaAndDownloadTo(bytes);
        Map<String, DiaryBackUp> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new Gson().fromJson(new String(zip.readAllBytes(), StandardCharsets.UTF_8), DiaryBackUp.class));
            }
        }
        return entries;
    }

    String createFolder() throws IOException {
        return drive.files().create(new File().setName(FOLDER).setMimeType("application/vnd.google-apps.folder")).execute().getId();
    }

    /** Puts a file into the backup folder, as an earlier version of the app left it. */
    void upload(String folderId, String name, String type, byte[] content) throws IOException {
        drive.files().create(new File().setName(name).setParents(List.of(folderId)), new ByteArrayContent(type, content)).execute();
    }

    static byte[] zipOf(Map<String, String> jsonByName) throws IOException {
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
