/*
 * Binds Pattern entries to thumbnail cells. Entry 0 is the no-pattern choice, shown as a padded
 * icon, and every other entry shows its drawable tiled as a background. Taps report the bound
 * position to the OnPatternSelectListener. Each cell's backdrop takes the theme's primary colour,
 * and the selection border shows only on a non-zero entry whose name equals the theme pattern
 * stored in Constants.
 */
package diary.activities.patterns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import diary.R;
import diary.plus.plus.Constants;

import java.util.List;

public class PatternAdapter extends RecyclerView.Adapter<PatternAdapter.MyViewHolder> {

    /**
     * Held by reference, and its order defines the positions passed to the listener.
     */
    private List<Pattern> mPatterns;
    private Context mContext;
    private final OnPatternSelectListener mOnPatternSelectListener;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView thumbnailSelect;
        RelativeLayout thumbnailBackground;

        MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            thumbnailSelect = view.findViewById(R.id.thumbnail_select);
            thumbnailBackground = view.findViewById(R.id.pattern_thumbnail_background);
        }
    }

    public PatternAdapter(Context context, List<Pattern> patterns, OnPatternSelectListener onPatternSelectListener) {
        this.mContext = context;
        this.mPatterns = patterns;
        this.mOnPatternSelectListener = onPatternSelectListener;
    }

    @NonNull
    @Override
    public PatternAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pattern_thumbnail, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PatternAdapter.MyViewHolder holder, final int position) {
        Pattern pattern = mPatterns.get(position);

        // Real patterns load asynchronously as bitmaps and become a repeating background, so the
        // thumbnail shows the texture tiled rather than stretched. A reused holder first loses
        // the no-pattern entry's padding and icon.
        if (position != 0) {
            holder.thumbnail.setPadding(0, 0, 0, 0);
            // Clears any icon a holder kept from showing entry 0, because the pattern is drawn as
            // a background and an image would sit over it.
            holder.thumbnail.setImageDrawable(null);
            // Glide decodes the drawable resource off the main thread and delivers it as a bitmap
            // to the target below.
            Glide.with(mContext)
                    .asBitmap()
                    .load(pattern.getPatternId())
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A holder rebound to another entry meanwhile keeps that entry's look.
                            if (holder.getBindingAdapterPosition() != position) return;
                            // Wrapping the bitmap lets it repeat on both axes, so a small texture
                            // fills the whole cell.
                            Drawable d = new BitmapDrawable(mContext.getResources(), resource);
                            ((BitmapDrawable) d).setTileModeX(Shader.TileMode.REPEAT);
                            ((BitmapDrawable) d).setTileModeY(Shader.TileMode.REPEAT);
                            holder.thumbnail.setBackground(d);
                        }
                    });
        }else{ // for no_pattern
            // Padding is in pixels and shrinks the icon inside the cell, and any tiled background
            // left from a patterned entry is removed.
            holder.thumbnail.setPadding(64, 64, 64, 64);
            holder.thumbnail.setBackground(null);
            holder.thumbnail.setImageResource(pattern.getPatternId());
        }

        // image click listener
        holder.thumbnail.setOnClickListener(view -> {
            // position is the one captured at bind time, which matches the list index unless the
            // list changes without a rebind.
            this.mOnPatternSelectListener.OnPatternSelected(position);
        });

        holder.thumbnailBackground.setBackgroundColor(Constants.getThemePrimaryColor());
        // add selected image border
        if (position != 0 && (pattern.getPatternName()).equals(Constants.getThemePattern())) {
            holder.thumbnailSelect.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnailSelect.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mPatterns.size();
    }

}
