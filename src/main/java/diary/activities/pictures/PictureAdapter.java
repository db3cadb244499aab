/*
 * Shows picture actions as Glide-loaded thumbnails and runs a multi-select mode over them. The
 * selection lives in the adapter as a set of action ids. Each bind copies membership into the
 * holder's flag and its check overlay, so a recycled holder shows its current picture's state. A
 * long press turns select mode on and selects that picture; while the mode is on, a tap toggles
 * the picture, and either way the listener receives the result. Turning the mode off empties the
 * set.
 */
package diary.activities.pictures;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import diary.R;
import diary.modal.Action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.MyViewHolder> {

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView thumbnailSelect;
        /**
         * The selection flag of the picture now bound, set from the adapter's selected ids on
         * every bind.
         */
        boolean thumbnailSelected;

        MyViewHolder(View view) {
            super(view);
            thumbnailSelected = false;
            thumbnail = view.findViewById(R.id.thumbnail);
            thumbnailSelect = view.findViewById(R.id.thumbnail_select);
        }
    }

    /**
     * setOfflinePics only swaps this reference, and the list redraws only after the caller
     * notifies the adapter.
     */
    private List<Action> mOfflinePics;
    private Context mContext;
    private final OnPictureClickListener mOnPictureClickListener;
    private boolean mThumbnailSelectEnabled;
    /** The action ids of the selected pictures, so a reused holder shows its own picture's state. */
    private final Set<String> mSelectedIds = new HashSet<>();

    PictureAdapter(Context context, List<Action> offlinePics, OnPictureClickListener onPictureClickListener) {
        this.mContext = context;
        this.mOfflinePics = offlinePics;
        this.mOnPictureClickListener = onPictureClickListener;
        this.mThumbnailSelectEnabled = false;
    }

    @NonNull
    @Override
    public PictureAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_thumbnail, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PictureAdapter.MyViewHolder holder, final int position) {
        final Action offlinePic = mOfflinePics.get(position);

        // The payload is parsed as a URI, and thumbnail(0.5f) shows a half-size load first while
        // the full image arrives.
        Glide.with(mContext)
                .load(Uri.parse(offlinePic.getPayload()))
                .thumbnail(0.5f)
                .into(holder.thumbnail);
        holder.thumbnailSelected = mSelectedIds.contains(offlinePic.getActionId());
        holder.thumbnailSelect.setVisibility(holder.thumbnailSelected ? View.VISIBLE : View.GONE);

        // image click listener
        holder.thumbnail.setOnClickListener(view -> {
            // Outside select mode the set is empty, since it starts empty and is cleared whenever
            // the mode is turned off. A plain tap therefore leaves the flag false and reports it
            // as false.
            if (mThumbnailSelectEnabled) {
                holder.thumbnailSelected = !holder.thumbnailSelected;
                if (holder.thumbnailSelected) mSelectedIds.add(offlinePic.getActionId());
                else mSelectedIds.remove(offlinePic.getActionId());
            }
            if (holder.thumbnailSelected) {
                holder.thumbnailSelect.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnailSelect.setVisibility(View.GONE);
            }
            mOnPictureClickListener.OnPictureClick(position, offlinePic.getActionId(), mThumbnailSelectEnabled, holder.thumbnailSelected, mOfflinePics);
        });

        // image long click listener
        holder.thumbnail.setOnLongClickListener(view -> {
            // A long press always selects, even a picture that is already selected; adding an id
            // twice keeps one entry in the set.
            holder.thumbnailSelect.setVisibility(View.VISIBLE);
            setThumbnailSelectEnabled(true);
            holder.thumbnailSelected = true;
            mSelectedIds.add(offlinePic.getActionId());
            // Reports true for both flags because this press has just enabled the mode and
            // selected the picture.
            mOnPictureClickListener.OnPictureLongClick(position, offlinePic.getActionId(), true,true, mOfflinePics);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mOfflinePics.size();
    }

    void setOfflinePics(List<Action> offlinePics) {
        this.mOfflinePics = offlinePics;
    }

    List<Action> getOfflinePics() {
        return this.mOfflinePics;
    }

    boolean isThumbnailSelectEnabled() {
        return this.mThumbnailSelectEnabled;
    }

    /**
     * Turning the mode on keeps whatever is already selected.
     */
    void setThumbnailSelectEnabled(boolean thumbnailSelectEnabled) {
        this.mThumbnailSelectEnabled = thumbnailSelectEnabled;
        // Leaving select mode drops the selection.
        if (!thumbnailSelectEnabled) mSelectedIds.clear();
    }
}
