/*
 * Shows the picture actions returned by ActionHelper.GetOfflineSneakPeekPics in a three-column
 * grid and lets the user preview or delete them. The adapter reports taps through OnPictureClick
 * and OnPictureLongClick. Outside select mode a tap opens PictureSliderDialogFragment at that
 * position; in select mode taps add or remove action ids in mOfflinePicsToDelete. The selection
 * count becomes the toolbar title, and mShowMenuItems decides which menu items onCreateOptionsMenu
 * reveals. Confirming deletion removes each picture file, then the actions, then reloads the list;
 * back, up and the cancel item all leave select mode through cancelDeletion.
 */
package diary.activities.pictures;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import diary.R;
import diary.activities.HomeActivity;
import diary.activities.MyBaseActivity;
import diary.activities.patterns.Pattern;
import diary.activities.patterns.PatternUtils;
import diary.modal.Action;
import diary.modal.ActionHelper;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;

import io.objectbox.Box;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PicturesActivity extends MyBaseActivity implements OnPictureClickListener {

    private RecyclerView mPictureRecyclerView;
    private PictureAdapter mAdapter;
    /**
     * Holds the action ids passed in by the adapter. They are used by
     * GetAction and DeleteActions, not as file paths. Duplicate adds are ignored by the set.
     */
    private Set<String> mOfflinePicsToDelete;
    /**
     * Read by onCreateOptionsMenu to show or hide both delete items; showMenuItems changes it
     * together with the title and menu refresh.
     */
    private boolean mShowMenuItems;
    private ActionHelper mActionHelper;
    /**
     * Kept as a field so cancelDeletion can reattach the same manager after detaching it.
     */
    private GridLayoutManager mGridLayoutManager;
    private static final String TAG = "PicturesActivity";
    private static final String PICTURE_PREVIEW_TAG = "PICTURE_PREVIEW_TAG";
    private ActionBar mActionBar;
    private RelativeLayout picturesRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        getWindow().setStatusBarColor(Constants.getThemePrimaryColor());
        getWindow().setNavigationBarColor(Constants.getThemePrimaryColor());
        // ActionHelper wraps this ObjectBox box for every lookup, query and delete made on this
        // screen.
        Box actionBox = ((MyApp) getApplicationContext()).getBoxStore().boxFor(Action.class);
        mActionHelper = new ActionHelper(actionBox);
        LinearLayout picturesLinearLayout = findViewById(R.id.picturesLinearLayout);
        picturesLinearLayout.setBackgroundColor(Constants.getThemePrimaryColor());
        picturesRelativeLayout = findViewById(R.id.picturesRelativeLayout);
        List<Action> offlinePics = mActionHelper.GetOfflineSneakPeekPics();
        for (Action a : offlinePics)
            Log.d(TAG, "onCreate: " + a.getActionId() + " " + a.getPayload());
        // initialize RecyclerView
        mPictureRecyclerView = findViewById(R.id.picture_recycler_view);
        mGridLayoutManager = new GridLayoutManager(this, 3);
        mPictureRecyclerView.setLayoutManager(mGridLayoutManager);
        mPictureRecyclerView.addItemDecoration(new MarginDecoration(3, 10, true));
        mPictureRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new PictureAdapter(getApplicationContext(), offlinePics, this);
        mPictureRecyclerView.setAdapter(mAdapter);
        // for action bar
        Toolbar toolbar = findViewById(R.id.pictures_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.pictures);
        }
        mOfflinePicsToDelete = new HashSet<>();
        mShowMenuItems = false;
        Constants.setNotifyOfflineSneakPeek(false);
        applyPattern();
        HomeActivity.logFBEvent(9001,"view_intruder_pictures");
    }

    /**
     * The background is set only when a current pattern exists; with none, the layout keeps its
     * XML background.
     */
    private void applyPattern() {
        Pattern p = PatternUtils.getCurrentPattern();
        if (p != null) {
            Drawable d = PatternUtils.getPatternDrawable(this, p);
            picturesRelativeLayout.setBackground(d);
        }
    }

    /**
     * Only the confirm button deletes anything; cancel just closes the dialog and leaves the
     * selection and select mode as they were.
     */
    private void askAndDeleteSelectedPictures() {
        SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(getString(R.string.delete))
                .setContentText(getString(R.string.are_you_sure))
                .setConfirmText(getString(R.string.yes))
                .setCancelText(getString(R.string.not_now))
                .showCancelButton(true)
                .setConfirmClickListener(sDialog -> {
                    // delete pictures' entries
                    deleteSelectedPictures();
                    sDialog.cancel();

                })
                .setCancelClickListener(sDialog -> sDialog.cancel());
        pDialog.show();
        // Recolors the warning with the theme's dark color after the dialog is shown.
        pDialog.changeAlertType(SweetAlertDialog.WARNING_TYPE, Constants.getThemePrimaryDarkColor());
    }

    /**
     * Leaves select mode and resets the selection, title and menu. This is called from the cancel
     * item, back, up, the last deselect and after deletion.
     */
    private void cancelDeletion() {
        Log.d(TAG, "cancelDeletion: ");
        mAdapter.setThumbnailSelectEnabled(false);
        // Detaching and reattaching the adapter and layout manager makes the grid rebuild its
        // cells from the adapter instead of reusing the already bound ones.
        mPictureRecyclerView.setAdapter(null);
        mPictureRecyclerView.setLayoutManager(null);
        mPictureRecyclerView.setAdapter(mAdapter);
        mPictureRecyclerView.setLayoutManager(mGridLayoutManager);
        mAdapter.notifyDataSetChanged();
        mOfflinePicsToDelete.clear();
        showMenuItems(false);
        Log.d(TAG, "cancelDeletion: done");
    }

    /**
     * For each id the stored action is looked up and its payload is read as a URI whose path is
     * the file to remove. Missing actions, a null path, missing files and failed deletes are only
     * logged, so the loop always goes on to the next id.
     */
    private void deletePictures(Set<String> actionIds) {
        for (String id : actionIds) {
            Action a = mActionHelper.GetAction(id);
            if (a != null) {
                Log.d(TAG, "deletePictures: " + a.getPayload());
                String decoded = Uri.parse(a.getPayload()).getPath();
                Log.d(TAG, "deletePictures: decoded" + decoded);
                if (decoded != null) {
                    File toDelete = new File(decoded);
                    if (toDelete.exists()) {
                        if (toDelete.delete()) {
                            Log.d(TAG, "deletePictures: deleted");
                        } else {
                            Log.d(TAG, "deletePictures: not deleted");
                        }
                    } else {
                        Log.d(TAG, "deletePictures: not exist");
                    }
                }
            }
        }
    }

    private void deleteSelectedPictures() {
        Log.d(TAG, "deleteSelectedPictures: ");
        // Files must go before the actions, because deletePictures finds each file path through
        // GetAction; after DeleteActions those lookups would fail and the files would stay on
        // disk.
        deletePictures(mOfflinePicsToDelete);
        mActionHelper.DeleteActions(mOfflinePicsToDelete);
        mAdapter.setThumbnailSelectEnabled(false);
        mAdapter.setOfflinePics(mActionHelper.GetOfflineSneakPeekPics());
        mAdapter.notifyDataSetChanged();
        mOfflinePicsToDelete.clear();
        // The set is already empty here, so cancelDeletion mainly resets the grid, title and menu.
        cancelDeletion();
        showMenuItems(false);
        Log.d(TAG, "deleteSelectedPictures: done");
    }

    /**
     * With show true the title becomes the selection count, for example "3" for three picked
     * pictures. invalidateOptionsMenu makes onCreateOptionsMenu run again with the new flag.
     */
    private void showMenuItems(boolean show) {
        mShowMenuItems = show;
        if (show) {
            // The count is turned into a String because setTitle(int) would treat the number as a
            // string resource id.
            mActionBar.setTitle("" + mOfflinePicsToDelete.size());
        } else {
            mActionBar.setTitle(R.string.pictures);
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pictures_menu, menu);
        MenuItem delete = menu.findItem(R.id.picture_delete);
        MenuItem cancelDelete = menu.findItem(R.id.picture_delete_cancel);
        if (mShowMenuItems) {
            delete.setVisible(true);
            cancelDelete.setVisible(true);
        } else {
            delete.setVisible(false);
            cancelDelete.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.picture_delete:
                askAndDeleteSelectedPictures();
                return true;
            case R.id.picture_delete_cancel:
                cancelDeletion();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * In select mode, up only cancels the selection and returns false, so the activity is not
     * navigated away from.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (mAdapter.isThumbnailSelectEnabled()) {
            // if in delete mode, cancel deletion
            Log.d(TAG, "onSupportNavigateUp: removeDeleteOp");
            cancelDeletion();
            return false;
        } else {
            Log.d(TAG, "onSupportNavigateUp: usual back");
            return super.onSupportNavigateUp();
        }
    }

    @Override
    public void onBackPressed() {
        if (mAdapter.isThumbnailSelectEnabled()) {
            // if in delete mode, cancel deletion
            Log.d(TAG, "onBackPressed: removeDeleteOp");
            cancelDeletion();
        } else {
            Log.d(TAG, "onBackPressed: usual back");
            super.onBackPressed();
        }
    }

    /**
     * The position and list are passed to the slider so it opens on the tapped picture. In select
     * mode, removing the last selected id leaves select mode entirely instead of showing a "0"
     * title.
     */
    @Override
    public void OnPictureClick(int position, String actionId, boolean isThumbnailSelect,
                               boolean addedNotRemoved, List<Action> offlinePics) {
        if (!isThumbnailSelect) {
            Log.d(TAG, "OnPictureClick: !selectEnabled");
            showMenuItems(false);
            PictureSliderDialogFragment f =
                    PictureSliderDialogFragment.newInstance(position, offlinePics);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Any earlier preview with the same tag is removed first, so only one preview dialog
            // exists at a time.
            Fragment prev = getSupportFragmentManager().findFragmentByTag(PICTURE_PREVIEW_TAG);
            if (prev != null) {
                Log.d(TAG, "OnPictureClick: removed Prev");
                ft.remove(prev);
            }
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Putting the dialog on the back stack lets back close the preview before it reaches
            // onBackPressed.
            ft.addToBackStack(null);
            f.show(ft, PICTURE_PREVIEW_TAG);
        } else {
            if (addedNotRemoved) {
                Log.d(TAG, "OnPictureClick: added" + position);
                mOfflinePicsToDelete.add(actionId);
                showMenuItems(true);
            } else {
                mOfflinePicsToDelete.remove(actionId);
                if (mOfflinePicsToDelete.size() == 0) {
                    showMenuItems(false);
                    cancelDeletion();
                } else {
                    showMenuItems(true);
                }
                Log.d(TAG, "OnPictureClick: removed" + position);
            }
        }
    }

    /**
     * A long press adds the id only when the adapter reports select mode; otherwise it does
     * nothing here.
     */
    @Override
    public void OnPictureLongClick(int position, String actionId, boolean isThumbnailSelect,
                                   boolean addedNotRemoved, List<Action> offlinePics) {
        Log.d(TAG, "OnPictureLongClick: " + position);
        if (isThumbnailSelect) {
            mOfflinePicsToDelete.add(actionId);
            showMenuItems(true);
        }
    }

}
