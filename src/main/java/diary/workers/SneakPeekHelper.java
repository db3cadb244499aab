package diary.workers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import diary.modal.Action;
import diary.modal.ActionHelper;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

/**
 * Counts failed unlocks; with sneak peek on, the chosen number of failures takes a picture with the
 * front camera and keeps it as an Action whose payload is the picture's file Uri.
 */
public class SneakPeekHelper {
    private static int failedAttempts = 0;

    public static void ResetFailedAttempts() {
        failedAttempts = 0;
    }

    /** The failed attempts that take a picture: the label of the position stored from the spinner. */
    static int allowedAttempts() {
        return Integer.parseInt(Constants.ALLOWED_ATTEMPTS[Constants.getAllowedAttempts()]);
    }

    public static void TrySneakPeek(Activity activity) {
        failedAttempts++;
        if (!Constants.isSneakPeekEnabled() || failedAttempts < allowedAttempts()) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        int cameraId = frontCameraId();
        if (cameraId < 0) return;
        failedAttempts = 0;
        try {
            Camera camera = Camera.open(cameraId);
            try {
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException | RuntimeException e) {
                // some devices take a picture without a preview surface
            }
            camera.startPreview();
            camera.takePicture(null, null, (data, cam) -> {
                savePicture(activity, data);
                cam.release();
            });
        } catch (RuntimeException e) {
            // the camera is busy or missing: no picture this time
        }
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1;
    }

    private static void savePicture(Activity activity, byte[] jpeg) {
        File dir = new File(activity.getFilesDir(), "sneakpeek");
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            return;
        }
        Action action = new Action();
        action.setActionId(UUID.randomUUID().toString());
        action.setPayload(Uri.fromFile(file).toString());
        MyApp app = (MyApp) activity.getApplication();
        new ActionHelper(app.getBoxStore().boxFor(Action.class)).AddAction(action);
        Constants.setNotifyOfflineSneakPeek(true);
    }
}
