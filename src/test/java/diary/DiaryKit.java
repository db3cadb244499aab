package diary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.LocalDate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import diary.activities.HomeActivity;
import diary.modal.Category;
import diary.modal.CategoryHelper;
import diary.modal.Diary;
import diary.modal.DiaryCategory;
import diary.modal.DiaryTag;
import diary.modal.Q;
import diary.modal.Tag;
import diary.modal.TagCompatibilityHelper;
import diary.modal.TagHelper;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import io.objectbox.Box;
import io.objectbox.BoxStore;

/** Shared steps of the home, editor and search tests: the store, the screens, taps on list rows. */
public final class DiaryKit {
    private DiaryKit() {
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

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

    /** An entry stored as the editor stores it: tag links with their comma string, and a category. */
    public static Diary entry(String title, String text, long date, int favourite, String category, String... tagNames) {
        Diary diary = new Diary(title, text, date, 0, 0, favourite);
        diaries().put(diary);
        new TagCompatibilityHelper(diaries(), tags()).saveTags(diary.getBoxid(), Arrays.asList(tagNames));
        categories().initializeDefaultCategories();
        categories().associateCategoryWithDiaryByKey(diary.getBoxid(), category);
        return diaries().get(diary.getBoxid());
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

    /** Starts the screen the activity asked for, with the intent it sent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, next).setup();
        idle(100);
        return started;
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

    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (F) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A finger tap on a list row (the lists take touches, not clicks). */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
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
}
