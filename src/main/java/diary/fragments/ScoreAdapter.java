/*
 * Binds a list of Diary entries to scrollable rows in a RecyclerView, styling each row with the
 * app's current theme colour, text colour, font size and font. For each row, onBindViewHolder
 * fills in the date, title and message text, then looks up the entry's tags and category in the
 * ObjectBox store through MyApp and shows them as small coloured chips. It then loads the chosen
 * font and applies it to the text and chips. The theme values and font are read once in the
 * constructor and again in setDiaryList, so every bind between those calls uses the same snapshot.
 */
package diary.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import diary.R;
import diary.activities.HomeActivity;
import diary.modal.Category;
import diary.modal.Diary;
import diary.modal.DiaryCategory;
import diary.modal.DiaryCategory_;
import diary.modal.DiaryTag;
import diary.modal.DiaryTag_;
import diary.modal.Tag;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.utils.FontUtils;
import diary.utils.TextUtils;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Highlighting of search text applies only when fromSearch is true. In that case userEntered is
 * the text to highlight.
 */
public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.MyViewHolder>  {
    private static final String TAG = "ScoreAdapter";
    private final Context context;
    private final String userEntered;
    private final boolean fromSearch;
    private List<Diary> diaryList;
    /**
     * Theme values cached from Constants so that binding does not re-read them per row. Chip
     * colours still read Constants directly at bind time.
     */
    private int themePrimaryDarkColor,themeTextColor,themeFontSize;
    private FontUtils.SingleRow currentFont;

    /**
     * Package-private, so only code in diary.fragments can construct it. The list is kept by
     * reference, not copied.
     */
    ScoreAdapter(Context context, List<Diary> diaryList, boolean fromSearch, String userEntered) {
        this.context = context;
        this.diaryList = diaryList;
        themePrimaryDarkColor = Constants.getThemePrimaryDarkColor();
        themeTextColor=Constants.getThemeTextColor();
        themeFontSize=Constants.getThemeFontSize();
        this.fromSearch=fromSearch;
        this.userEntered=userEntered;
        currentFont = FontUtils.getCurrentFont(context);
    }
    /**
     * Looks each row view up once per inflated layout, so rebinding a recycled row reuses these
     * references instead of calling findViewById again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout diaryListRowRL;
        TextView diaryTitle, diaryDate, diaryMonth, diaryYear, diaryMessage,diaryCategory;
        private final ImageButton diaryMood;
        private final ImageView diaryFavorite;
        private final HorizontalScrollView diaryTagsScrollView;
        private final LinearLayout diaryTagsContainer;

        MyViewHolder(View view) {
            super(view);
            diaryListRowRL = view.findViewById(R.id.diaryListRow);
            diaryTitle = view.findViewById(R.id.diaryTitle);
            diaryDate = view.findViewById(R.id.diaryDate);
            diaryMonth = view.findViewById(R.id.diaryMonth);
            diaryYear = view.findViewById(R.id.diaryYear);
            diaryMessage = view.findViewById(R.id.diaryMessage);
            diaryMood = view.findViewById(R.id.diaryMood);
            diaryFavorite = view.findViewById(R.id.diaryFavorite);
            diaryCategory = view.findViewById(R.id.diaryCategory);
            diaryTagsScrollView = view.findViewById(R.id.diaryTagsScrollView);
            diaryTagsContainer = view.findViewById(R.id.diaryTagsContainer);
        }
    }

    /**
     * Runs on every bind, including rebinds of recycled rows, so rows replay the fall-down
     * animation each time they scroll into view.
     */
    private void animate(RecyclerView.ViewHolder holder) {
        holder.itemView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.item_animation_fall_down));
    }

    @Override
    public int getItemCount() {
        return diaryList.size();
    }

    /**
     * Only direct TextView children are changed, which covers the chips that createTagChip adds.
     * This runs in the font callback, after displayTags has filled the container.
     */
    private void applyTypefaceToAllTags(LinearLayout tagsContainer, Typeface typeface) {
        for (int i = 0; i < tagsContainer.getChildCount(); i++) {
            View child = tagsContainer.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    // Create TextView for tag chip
    private TextView createTagChip(String tagName) {
        // Each chip is a plain TextView rather than an inflated layout. Text size 9 uses the
        // default scaled unit, while padding and margins are raw pixels.
        TextView tagChip = new TextView(context);
        tagChip.setText(tagName);
        tagChip.setTextSize(9);
        tagChip.setAllCaps(false);
        tagChip.setTextColor(themeTextColor);
        tagChip.setPadding(6, 2, 6, 2);
        tagChip.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_green_drak_drawble));
        // mutate() gives this chip its own drawable state, so recolouring it does not recolour
        // every other view that loaded the same drawable resource.
        Drawable background = tagChip.getBackground().mutate();
        if (background instanceof GradientDrawable) {
            GradientDrawable tagShape = (GradientDrawable) background;
            // Fill and border both use the theme's primary dark colour scaled to 80%, so the chip
            // reads as a darker patch on the row background. Category chips use the same colour.
            tagShape.setColor(getDarkerColor(Constants.getThemePrimaryDarkColor(),0.8f));
            tagShape.setStroke(1,getDarkerColor(Constants.getThemePrimaryDarkColor(),0.8f));  // border color
        }
        // Add margin between chip
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // A 4-pixel right margin only, because chips sit side by side in a horizontal
        // LinearLayout.
        layoutParams.setMargins(0, 0, 4, 0);
        tagChip.setLayoutParams(layoutParams);

        return tagChip;
    }

    // Parse comma-separated tags string as fallback
    private List<String> parseTagsFromString(String tagsString) {
        // Example: " work, ,home " splits into " work", " " and "home ". Trimming and skipping
        // blanks leaves ["work", "home"]. Null or blank input returns an empty list.
        List<String> tagNames = new ArrayList<>();
        if (tagsString != null && !tagsString.trim().isEmpty()) {
            String[] tags = tagsString.split(",");
            for (String tag : tags) {
                String cleanTag = tag.trim();
                if (!cleanTag.isEmpty()) {
                    tagNames.add(cleanTag);
                }
            }
        }
        return tagNames;
    }

    /**
     * Removing old chips first is needed because the holder may be a recycled row that still shows
     * another entry's tags.
     */
    private void displayTags(MyViewHolder holder, Diary singleDiary) {
        // Clear existing tags
        holder.diaryTagsContainer.removeAllViews();

        try {
            // The cast assumes the application object is MyApp. Any failure from here on,
            // including a ClassCastException, lands in the catch and uses the string fallback.
            BoxStore boxStore = ((MyApp) context.getApplicationContext()).getBoxStore();
            Box<DiaryTag> diaryTagBox = boxStore.boxFor(DiaryTag.class);
            Box<Tag> tagBox = boxStore.boxFor(Tag.class);

            // Query for tags associated with this diary
            List<DiaryTag> diaryTagList;
            // Try-with-resources closes the query after find(), so each bind does not leave an
            // open query behind.
            try (Query<DiaryTag> diaryTagQuery = diaryTagBox.query()
                    .equal(DiaryTag_.diaryId, singleDiary.getBoxid())
                    .build()) {
                diaryTagList = diaryTagQuery.find();
            }

            // With no link rows at all, the whole tag strip is hidden and the method stops before
            // any tag lookups.
            if (diaryTagList.isEmpty()) {
                holder.diaryTagsScrollView.setVisibility(View.GONE);
                return;
            }

            // Create tag chips for each tag
            for (DiaryTag diaryTag : diaryTagList) {
                // DiaryTag is a link row holding a tag id. Each tag is fetched with a separate
                // get, so n links cost n lookups. Missing tags and blank names are skipped, and a
                // null name throws into the fallback.
                Tag tag = tagBox.get(diaryTag.getTagId());
                if (tag != null && !tag.getName().trim().isEmpty()) {
                    TextView tagChip = createTagChip(tag.getName().trim());
                    holder.diaryTagsContainer.addView(tagChip);
                }
            }

            // Shown once at least one link row exists, even if every linked tag was skipped and
            // the strip ends up empty.
            holder.diaryTagsScrollView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // The fallback reads tag names from dExtraString1 as a comma-separated string. An
            // empty or null string hides the strip.
            Log.e(TAG, "Error loading tags for diary " + singleDiary.getBoxid(), e);

            // Fallback: try parsing tags from dExtraString1 if available, in place of any chips
            // added before the failure
            holder.diaryTagsContainer.removeAllViews();
            List<String> tagNames = parseTagsFromString(singleDiary.getdExtraString1());
            if (!tagNames.isEmpty()) {
                for (String tagName : tagNames) {
                    if (!tagName.trim().isEmpty()) {
                        TextView tagChip = createTagChip(tagName.trim());
                        holder.diaryTagsContainer.addView(tagChip);
                    }
                }
                holder.diaryTagsScrollView.setVisibility(View.VISIBLE);
            } else {
                holder.diaryTagsScrollView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows at most one category. Rows with no link, a link to a missing category, or a lookup
     * error all end with the chip hidden.
     */
    private void displayCategory(MyViewHolder holder, Diary singleDiary) {
        try {
            BoxStore boxStore = ((MyApp) context.getApplicationContext()).getBoxStore();
            Box<DiaryCategory> diaryCategoryBox = boxStore.boxFor(DiaryCategory.class);
            Box<Category> categoryBox = boxStore.boxFor(Category.class);

            // Query for category associated with this diary
            List<DiaryCategory> diaryCategoryList = diaryCategoryBox.query()
                    .equal(DiaryCategory_.diaryId, singleDiary.getBoxid())
                    .build()
                    .find();

            if (!diaryCategoryList.isEmpty()) {
                // If an entry has several DiaryCategory rows, only the first one returned by the
                // query is used.
                DiaryCategory diaryCategory = diaryCategoryList.get(0);
                Category category = categoryBox.get(diaryCategory.getCategoryId());

                if (category != null) {
                    // Set category chip styling
                    Drawable background = holder.diaryCategory.getBackground().mutate();
                    if (background instanceof GradientDrawable) {
                        GradientDrawable categoryShape = (GradientDrawable) background;
                        categoryShape.setColor(getDarkerColor(Constants.getThemePrimaryDarkColor(),0.8f));
                        categoryShape.setStroke(1,getDarkerColor(Constants.getThemePrimaryDarkColor(),0.8f));  // border color
                    }
                    // The shown name comes from Category.getLocalizedName with the adapter's
                    // context, not from a stored raw string.
                    holder.diaryCategory.setText(category.getLocalizedName(context));
                    holder.diaryCategory.setTextColor(themeTextColor);
                    holder.diaryCategory.setVisibility(View.VISIBLE);
                    return;
                }
            }

            // No category found
            holder.diaryCategory.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.e(TAG, "Error loading category for diary " + singleDiary.getBoxid(), e);
            holder.diaryCategory.setVisibility(View.GONE);
        }
    }

    /**
     * Scales each RGB channel by factor and truncates. For example, 0xFF3366CC with factor 0.8
     * gives r=51*0.8→40, g=102*0.8→81, b=204*0.8→163, so the result is rgb(40,81,163). Color.rgb
     * always returns an opaque colour, so any alpha in the input is dropped. Math.max keeps
     * negative factors from producing negative channels.
     */
    public static int getDarkerColor(int color, float factor) {
        int r = (int) (Color.red(color) * factor);
        int g = (int) (Color.green(color) * factor);
        int b = (int) (Color.blue(color) * factor);
        return Color.rgb(Math.max(r, 0), Math.max(g, 0), Math.max(b, 0));
    }

    // Display both tags and category
    private void displayTagsAndCategory(ScoreAdapter.MyViewHolder holder, Diary singleDiary) {
        // A second safety net: any exception that escapes the inner handlers, such as one thrown
        // in the tag fallback path, hides both the tags and the category instead of crashing the
        // bind.
        try {
            displayTags(holder, singleDiary);

            displayCategory(holder, singleDiary);

        } catch (Exception e) {
            Log.e(TAG, "Error displaying tags and category for diary " + singleDiary.getBoxid(), e);
            // Hide both views on error
            holder.diaryTagsScrollView.setVisibility(View.GONE);
            holder.diaryCategory.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Position indexes straight into the shared list, so the list must not shrink without the
        // RecyclerView being told.
        Diary singleDiary = diaryList.get(position);

        // The row background is mutated and recoloured on every bind so that theme changes picked
        // up by setDiaryList reach recycled rows. This assumes the row layout sets a background.
        Drawable background = holder.diaryListRowRL.getBackground().mutate();
        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background;
            shape.setColor(themePrimaryDarkColor);
            shape.setStroke(1,themePrimaryDarkColor);  // border color
        }
        holder.diaryDate.setText(singleDiary.getLocalizedDate());
        holder.diaryMonth.setText(singleDiary.getDayName());
        holder.diaryYear.setText(singleDiary.getMonthYearName());
        if(fromSearch){
            String title = singleDiary.getdTitle();
            // The title is upper-cased before highlighting, so TextUtils.getHighlightedText
            // compares userEntered against the upper-cased title. Null title or message becomes an
            // empty string in both branches.
            holder.diaryTitle.setText(TextUtils.getHighlightedText(title != null ? title.toUpperCase() : "",userEntered));
            String message = singleDiary.getdMessage();
            holder.diaryMessage.setText(TextUtils.getHighlightedText(message != null ? message : "",userEntered));
        }else{
            String title =singleDiary.getdTitle();
            holder.diaryTitle.setText(title != null ? title.toUpperCase() : "");
            String message = singleDiary.getdMessage();
            holder.diaryMessage.setText(message != null ? message : "");
        }
        // Colour and size are reset on every bind so that recycled rows follow the current
        // snapshot. setTextSize uses the default scaled unit.
        holder.diaryTitle.setTextColor(themeTextColor);
        holder.diaryTitle.setTextSize(themeFontSize);
        holder.diaryMessage.setTextColor(themeTextColor);
        holder.diaryMessage.setTextSize(themeFontSize);

        // Tags and the category must be in place before the font step, because the font callback
        // styles the chips it finds at that moment.
        displayTagsAndCategory(holder,singleDiary);

        try {
            if(currentFont!=null) {
                // Because the handler is null, the callback runs on the main thread. The font may
                // arrive after this method returns, so the callback works on whatever the holder
                // shows at that time.
                ResourcesCompat.getFont(context, currentFont.font, new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrieved(Typeface typeface) {
                        // Apply to date, title and message
                        holder.diaryDate.setTypeface(typeface);
                        holder.diaryMonth.setTypeface(typeface);
                        holder.diaryYear.setTypeface(typeface);
                        holder.diaryTitle.setTypeface(typeface);
                        holder.diaryMessage.setTypeface(typeface);
                        // Apply to category chip
                        if (holder.diaryCategory.getVisibility() == View.VISIBLE) {
                            // Skipped when the category is hidden. A chip that becomes visible
                            // later keeps its old typeface until the next bind.
                            holder.diaryCategory.setTypeface(typeface);
                        }
                        // Apply to all tag chips
                        applyTypefaceToAllTags(holder.diaryTagsContainer, typeface);
                    }

                    // On failure nothing is reset, so a recycled row keeps the typeface it had
                    // from an earlier bind.
                    @Override
                    public void onFontRetrievalFailed(int reason) {
                    }
                }, null);
            }else{
                Log.d(TAG, "onBindViewHolder: currentFont null ");
            }
        }catch (Resources.NotFoundException e){
            // A missing font resource is only reported as an analytics event. The rest of the bind
            // still runs.
            HomeActivity.logFBEvent(7611,"font_not_found_score_adapter");
        }

        // Constants maps the stored mood value to a drawable resource id for the mood button.
        holder.diaryMood.setImageResource(Constants.getDiaryMoodResID(singleDiary.getdMood()));
        // The favourite star shows only when dExtraInt2 is exactly 1. Any other value hides it.
        holder.diaryFavorite.setVisibility(((singleDiary.getdExtraInt2()==1)?View.VISIBLE:View.GONE));
        animate(holder);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches item views itself.
        // Passing the parent still gives the layout parameters the correct type.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.score_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Replaces the list by reference and re-reads the theme colours, font size and font. The new
     * values take effect for rows bound after this call.
     */
    void setDiaryList(List<Diary> diaryList) {
        this.diaryList = diaryList;
        themePrimaryDarkColor = Constants.getThemePrimaryDarkColor();
        themeTextColor=Constants.getThemeTextColor();
        themeFontSize=Constants.getThemeFontSize();
        currentFont = FontUtils.getCurrentFont(context);
    }

}
