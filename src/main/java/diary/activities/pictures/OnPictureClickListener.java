/*
 * Reports taps and long presses on picture thumbnails with the position, action id, select-mode
 * and selected flags, and the whole list.
 */
package diary.activities.pictures;

import diary.modal.Action;

import java.util.List;

public interface OnPictureClickListener {
    void OnPictureClick(int position, String id, boolean isThumbnailSelectEnabled, boolean thumbnailSelected, List<Action> pictures);
    void OnPictureLongClick(int position, String id, boolean isThumbnailSelectEnabled, boolean thumbnailSelected, List<Action> pictures);
}
