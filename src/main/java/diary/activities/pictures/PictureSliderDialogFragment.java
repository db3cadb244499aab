/*
 * Shows picture actions full screen in a translucent dialog, one per ViewPager2 page, with a
 * position counter and the picture's creation time. newInstance packs the start position and the
 * list into the arguments bundle, and onCreate reads them back. onCreateView wires the pager,
 * registers the page callback, jumps to the start position and fills in the text. After that, each
 * page selection refreshes the counter and the time through displayMetaInfo.
 */
package diary.activities.pictures;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import diary.R;
import diary.modal.Action;
import diary.plus.plus.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PictureSliderDialogFragment extends DialogFragment {
    private static final String TAG = "PictureSliderDialogFrag";
    private static final String OFFLINEPICS = "offlinePics";
    private static final String POSITION = "position";
    private int mPosition;
    private List<Action> mOfflinePics;
    private TextView pictureCount;
    private TextView pictureTaken;

    static PictureSliderDialogFragment newInstance(int position, List<Action> offlinePics) {
        PictureSliderDialogFragment f = new PictureSliderDialogFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        // The cast fails at runtime unless the list implementation is Serializable, as ArrayList
        // is.
        args.putSerializable(OFFLINEPICS, (Serializable) offlinePics);
        f.setArguments(args);
        return f;
    }

    /**
     * An inner class, so pages read the fragment's list directly; the list must be set before the
     * pager asks for its count.
     */
    private class SliderAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public int getItemCount() {
            return mOfflinePics.size();
        }

        @Override
        public void onBindViewHolder(@NonNull PictureSliderDialogFragment.MyViewHolder holder, int position) {
            Action offlinePic = mOfflinePics.get(position);
            Glide.with(getContext())
                    .load(Uri.parse(offlinePic.getPayload()))
                    .thumbnail(0.5f)
                    .into(holder.picturePreview);
            // The page backdrop follows the theme's primary colour.
            holder.picturePreviewRL.setBackgroundColor(Constants.getThemePrimaryColor());
        }

        @NonNull
        @Override
        public PictureSliderDialogFragment.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_preview, parent, false);
            return new MyViewHolder(view);
        }
    }

    private static class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout picturePreviewRL;
        ImageView picturePreview;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            picturePreview = itemView.findViewById(R.id.picture_preview);
            picturePreviewRL = itemView.findViewById(R.id.picturePreviewRL);
        }
    }

    private ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            Log.d(TAG, "onPageSelected: " + position);
            displayMetaInfo(position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The fragment must be created through newInstance. Without arguments the list stays
            // null, and the pager and the meta text have nothing to read.
            this.mPosition = getArguments().getInt(POSITION);
            this.mOfflinePics = (List<Action>) getArguments().getSerializable(OFFLINEPICS);
        }

        // Theme_Translucent_NoTitleBar makes the dialog fill the window with a see-through
        // background and no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_picture_dialog_slider, container, false);
        ViewPager2 viewPager = view.findViewById(R.id.picture_slider_viewpager);
        pictureCount = view.findViewById(R.id.picture_count);
        pictureTaken = view.findViewById(R.id.picture_taken);

        AppCompatImageButton closePictureSlider = view.findViewById(R.id.close_picture_slider);
        closePictureSlider.setOnClickListener(v -> dismiss());

        viewPager.setAdapter(new SliderAdapter());
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        viewPager.setCurrentItem(mPosition, true);
        // Fills in the counter and time directly rather than waiting for the callback to do it for
        // the start page.
        displayMetaInfo(mPosition);

        return view;
    }

    private void displayMetaInfo(int position) {
        Action offlinePic = mOfflinePics.get(position);

        // Positions are zero-based, so the first argument is one higher: page 2 of a five-picture
        // list passes 3 and 5 to the format string.
        pictureCount.setText(String.format(getResources().getString(R.string.pciture_count), position + 1, mOfflinePics.size()));
        // A picture with no creation time shows an empty line.
        pictureTaken.setText(offlinePic.getCreatedAt() != null ? formatDate(offlinePic.getCreatedAt()) : "");
    }

    private Locale getCurrentLocale() {
        // Uses the first locale in the current configuration, so weekday and month names follow
        // the device language.
        return getResources().getConfiguration().getLocales().get(0);
    }

    private String formatDate(Date date) {
        // Gives an abbreviated weekday, a two-digit day, an abbreviated month, a four-digit year
        // and a 24-hour time whose hour has no leading zero.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy H:mm", getCurrentLocale());
        // The millisecond value is boxed to a Long, which DateFormat.format accepts as a Number.
        return dateFormat.format(date.getTime());
    }
}
