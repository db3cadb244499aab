/*
 * Callbacks telling the fragment whether the camera permission ended granted or denied.
 */
package diary.fragments.basefragments;

public interface PermissionCallback {

    void OnSneakPeekPermissionDenied();

    void OnSneakPeekPermissionGranted();
}
