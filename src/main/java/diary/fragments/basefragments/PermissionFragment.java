/*
 * Base fragment that asks for the camera permission at runtime and reports the outcome through the
 * PermissionCallback methods its subclasses implement. A subclass calls getSneakPeekPermission. If
 * the permission is already held, the granted callback fires at once; otherwise the request is
 * sent directly or after a rationale dialog. The system answer arrives in
 * onRequestPermissionsResult under code 5002. There a grant fires the granted callback and a
 * refusal opens a dialog offering the app settings screen. Declining either dialog fires the
 * denied callback.
 */
package diary.fragments.basefragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import diary.R;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;

public abstract class PermissionFragment extends Fragment implements PermissionCallback {

    private static final String TAG = "PermissionFragment";

    private SweetAlertDialog sweetAlertDialog;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Both requestPermissions calls below use this code, and results for any other code are
        // ignored.
        if (requestCode == 5002) {
            // Only CAMERA is requested, so exactly one result is expected; an empty array, as
            // after an interrupted request, is treated as denied and leads to the settings dialog.
            if (grantResults.length == 1  && (grantResults[0] ==  PackageManager.PERMISSION_GRANTED)) {
                Log.d(TAG, "onRequestPermissionsResult: Permission Granted!");
                OnSneakPeekPermissionGranted();
            } else {
                Log.d(TAG, "onRequestPermissionsResult: Permission Denied!");
                takeUserToSettingsForPermission(requestCode);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected boolean sneakPeekPermissionsGranted() {
        return hasPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Returns false while detached from a context and true for a null or empty list; otherwise it
     * returns false at the first permission not granted.
     */
    private boolean hasPermissions(String... perms) {
        if (getContext() == null) {
            return false;
        }
        if (perms != null) {
            for (String perm : perms) {
                if (ActivityCompat.checkSelfPermission(requireContext(), perm)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Either fires the granted callback synchronously or starts a flow whose outcome arrives later
     * through the dialog buttons or onRequestPermissionsResult.
     */
    protected void getSneakPeekPermission() {
        if(!sneakPeekPermissionsGranted())
            runTimePermission(new String[]{Manifest.permission.CAMERA});
        else
            OnSneakPeekPermissionGranted();
    }


    private void runTimePermission(String[] requestPermissions) {
        Log.d(TAG, "runTimePermission: " + getPermissionForRationale(requestPermissions));
        // When no rationale is needed, the request goes out straight away with no dialog.
        if (
                shouldShowRequestPermissionRationale(getPermissionForRationale(requestPermissions))
               ) {
            Log.d(TAG, "runTimePermission: shouldShowRequestPermissionRationale " + getRationaleMessage());
            sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText(getString(R.string.permissionrequired))
                    .setContentText(getString(getRationaleMessage()))
                    .setConfirmText(getString(R.string.gotit))
                    .setCancelText(getString(R.string.not_now))
                    .showCancelButton(true)
                    .setConfirmClickListener(dialog -> {
                        // The dialog is closed through the shared field, so that field must still
                        // refer to this dialog when confirm is pressed.
                        requestPermissions(requestPermissions, 5002);
                        sweetAlertDialog.cancel();
                    })
                    .setCancelClickListener(dialog -> {
                        // Declining the rationale reports denial without asking the system at all.
                        OnSneakPeekPermissionDenied();
                        dialog.cancel();
                    });
            sweetAlertDialog.show();
            sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());
        } else {
            Log.d(TAG, "runTimePermission: request now");
            requestPermissions(requestPermissions, 5002);
        }
        Log.d(TAG, "runTimePermission: false");
    }

    private int getRationaleMessage() {
        return R.string.camera_access_required;
    }

    /**
     * Returns the first permission not yet granted, or else the first element, and null for a null
     * array; an empty array throws on index 0.
     */
    private String getPermissionForRationale(String... requestPermissions) {
        if (requestPermissions != null) {
            for (String permission: requestPermissions) {
                if (ActivityCompat.checkSelfPermission(requireContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return permission;
                }
            }
            return requestPermissions[0];
        }
        return null;
    }

    private void takeUserToSettingsForPermission(int requestCode) {

        sweetAlertDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.permissionrequired))
                .setContentText(getString(getGoToSettingsMessage()))
                .setConfirmText(getString(R.string.gotit))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(dialog -> {
                    //go to app settings
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package URI targets this app's own details page, where the permission
                    // can be switched on by hand.
                    intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // These two flags keep the settings screen out of the activity history and the
                    // recents list.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    sweetAlertDialog.cancel();
                    startActivity(intent);
                })
                .setCancelClickListener(dialog -> {
                    // Nothing in this class rechecks after a visit to settings, so a grant made
                    // there is seen only when a subclass calls sneakPeekPermissionsGranted again.
                    OnSneakPeekPermissionDenied();
                    dialog.cancel();
                });
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(SweetAlertDialog.NORMAL_TYPE, Constants.getThemePrimaryDarkColor());

    }


    private int getGoToSettingsMessage() {

            return R.string.camera_access_go_to_permission;



    }

}
