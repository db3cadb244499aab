/*
 * Tests the intruder pictures. With camera permission and sneak peek on, each run of wrong PINs on
 * the lock screen reaching the chosen count takes a front-camera picture. Each picture is stored
 * as an Action whose payload is a file URI, and PicturesActivity lists, previews and deletes them.
 * setUp marks the launch as a later one and installs a single front-facing camera. pictures reads
 * the stored records back, while failPin and twoPictures build the lock-screen state the tests
 * start from.
 */
package diary.activities.pictures;

import static diary.TestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.List;

import diary.ObjectBoxAvailable;
import diary.R;
import diary.activities.HomeActivity;
import diary.activities.PinLockActivity;
import diary.modal.Action;
import diary.modal.ActionHelper;
import diary.plus.plus.Constants;

@RunWith(RobolectricTestRunner.class)
public class IntruderPicturesTest {
    @ClassRule
    public static final ObjectBoxAvailable OBJECT_BOX = new ObjectBoxAvailable();

    private Application app;

    @Before
    public void setUp() {
        laterLaunch();
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Clearing first leaves camera 0, facing front, as the only camera in every test.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
    }

    private List<Action> pictures() {
        return new ActionHelper(store().boxFor(Action.class)).GetOfflineSneakPeekPics();
    }

    /** Fails the PIN on the launch lock screen as often as given, then (if asked) opens the app. */
    private PinLockActivity failPin(int times) {
        PinLockActivity lock = start(PinLockActivity.class, launch()).get();
        // The PIN is set to 123456 in the callers, so 000000 is always wrong.
        for (int i = 0; i < times; i++) tapPin(lock.findViewById(R.id.pin_lock_view), "000000");
        return lock;
    }

    /** Two pictures as the lock screens leave them. */
    private PicturesActivity twoPictures() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        put("diary.plus.plus.sneakPeekEnabledPref", true);
        pinSet("123456");
        // With no failure count chosen, each of the two wrong PINs yields a picture, as the
        // assertion requires.
        failPin(2);
        assertEquals(2, pictures().size());
        return start(PicturesActivity.class, null).get();
    }

    private RecyclerView grid(PicturesActivity pictures) {
        return pictures.findViewById(R.id.picture_recycler_view);
    }

    @Test
    public void turnSneakPeekOnFailThePinAndFindThePictureInPictures() {
        HomeActivity h = start(HomeActivity.class, launch()).get();
        answerPermission(h, true); // notifications, asked on the first home screen
        // The switch first shows a dialog; only after it is confirmed is the camera permission
        // requested.
        click(h, R.id.sneakPeekSwitch);
        answerDialog(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(h, true);
        assertTrue(((CompoundButton) h.findViewById(R.id.sneakPeekSwitch)).isChecked());
        ((Spinner) h.findViewById(R.id.sneakPeekSpinner)).setSelection(1); // "2"
        idle(3000);

        pinSet("123456");
        // With the count at 2, one failure takes no picture and the second takes one.
        PinLockActivity lock = failPin(1);
        assertEquals(0, pictures().size());
        tapPin(lock.findViewById(R.id.pin_lock_view), "000000");
        List<Action> taken = pictures();
        assertEquals(1, taken.size());
        // The payload URI must point to a file that actually exists.
        assertTrue(new File(Uri.parse(taken.get(0).getPayload()).getPath()).isFile());
        // The right PIN leaves the lock screen for Home.
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");

        HomeActivity after = start(HomeActivity.class, next(lock)).get();
        answerDialog(true); // "new pictures" on the home screen: see now
        PicturesActivity pictures = start(PicturesActivity.class, next(after)).get();
        assertEquals(1, grid(pictures).getAdapter().getItemCount());
        // Once the pictures have been seen, the home screen no longer flags new ones.
        assertFalse(Constants.notifyOfflineSneakPeek());
    }

    @Test
    public void viewAPictureInTheSlider() {
        PicturesActivity pictures = twoPictures();
        // Tapping the second thumbnail opens the preview dialog on that picture, so it reads 2 of
        // 2 with a non-empty taken time.
        grid(pictures).getChildAt(1).findViewById(R.id.thumbnail).performClick();
        idle(3000);
        DialogFragment slider = (DialogFragment) pictures.getSupportFragmentManager().findFragmentByTag("PICTURE_PREVIEW_TAG");
        assertTrue(slider.getDialog().isShowing());
        assertEquals("2 of 2", ((TextView) slider.getView().findViewById(R.id.picture_count)).getText().toString());
        assertFalse(((TextView) slider.getView().findViewById(R.id.picture_taken)).getText().toString().isEmpty());
    }

    @Test
    public void deleteTheSelectedPictureFileAndRecord() {
        PicturesActivity pictures = twoPictures();
        File first = new File(Uri.parse(pictures().get(0).getPayload()).getPath());
        // A long click selects the first picture and shows the delete action.
        grid(pictures).getChildAt(0).findViewById(R.id.thumbnail).performLongClick();
        idle(3000);
        RecyclerView.ViewHolder holder = grid(pictures).getChildViewHolder(grid(pictures).getChildAt(0));
        RecyclerView.Adapter adapter = grid(pictures).getAdapter();
        // The selection mark must follow the picture, not the reused view holder: it is hidden
        // when bound to position 1 and shown again when bound back to 0.
        adapter.bindViewHolder(holder, 1); // a scroll hands the holder to the other picture
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.thumbnail_select).getVisibility());
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.thumbnail_select).getVisibility());
        Menu menu = ((Toolbar) pictures.findViewById(R.id.pictures_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.picture_delete).isVisible());
        menu.performIdentifierAction(R.id.picture_delete, 0);
        idle(3000);
        // Confirming the dialog removes the file, the stored record and the grid item.
        answerDialog(true);

        assertFalse(first.exists());
        assertEquals(1, pictures().size());
        assertEquals(1, grid(pictures).getAdapter().getItemCount());
    }

    /** A picture after the spinner's number of failures (position 2 = "3"), never with sneak peek off. */
    @Test
    public void aPictureIsTakenOnlyWithSneakPeekOnAfterTheChosenFailures() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Constants.setAllowedAttempts(2);
        pinSet("123456");
        // With sneak peek off, even five failures past the count of 2 take no picture.
        PinLockActivity lock = failPin(5);
        assertEquals(0, pictures().size());
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456");

        put("diary.plus.plus.sneakPeekEnabledPref", true);
        lock = failPin(2);
        assertEquals(0, pictures().size());
        tapPin(lock.findViewById(R.id.pin_lock_view), "123456"); // a success starts the count again
        lock = failPin(2);
        assertEquals(0, pictures().size());
        // The third wrong PIN in a row after a success exceeds the count of 2 and takes the only
        // picture.
        tapPin(lock.findViewById(R.id.pin_lock_view), "000000");
        assertEquals(1, pictures().size());
    }
}
