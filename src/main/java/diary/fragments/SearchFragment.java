/*
 * Searches the diary entries stored in an ObjectBox box by typed text, by tag filters, or by both,
 * and lists the matches in a RecyclerView. onCreateView fetches the box and calls prepareViews,
 * which wires the search field, the result list and a tag helper. The keyboard search action,
 * filter changes, clearing the text and every onResume all funnel into reloadSearchResult, which
 * runs a SearchDiaryAsync query off the main thread. onPostExecute then swaps the fragment's
 * diaryList for the new list and rebuilds the adapter. The row click handler indexes that same
 * diaryList by position, so the field and the adapter's list must stay in step.
 */
package diary.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import diary.R;
import diary.activities.AddDiaryActivity;
import diary.activities.HomeActivity;
import diary.activities.RateMeActivity;
import diary.custom.RecyclerTouchListener;
import diary.interfaces.RecycleViewClickListener;
import diary.modal.Diary;
import diary.modal.Diary_;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.utils.KeyboardUtils;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SearchFragment extends Fragment {

    /**
     * Extra key that carries the current search text to AddDiaryActivity when a result row is
     * opened.
     */
    public static final String USER_ENTERED = "USER_ENTERED";

    /**
     * Extra key set to true on the intent, so AddDiaryActivity can tell it was opened from a
     * search result.
     */
    public static final String FROM_SEARCH = "FROM_SEARCH";

    /**
     * Set in onCreateView and queried only from SearchDiaryAsync.doInBackground.
     */
    private Box<Diary> diaryBox;

    /**
     * Primary theme colour in force when the theme was last applied; onResume compares it with the
     * current one to decide whether to recolour.
     */
    private int currentTheme;

    private TextInputEditText search;

    private TextInputLayout searchLayout;

    private TextView noDiaryFound, searchEntriesCount;

    private LinearLayout searchProgressLL, quickFiltersContainer, suggestionsContainer, activeFiltersContainer;

    /**
     * Trimmed search text. The text watcher stores null when the field is empty, but the search
     * action stores the trimmed string itself, which can be "".
     */
    private String userEntered;

    /**
     * List the row click handler reads by position; onPostExecute replaces this reference rather
     * than filling it.
     */
    private List<Diary> diaryList = new ArrayList<>();

    private ScoreAdapter scoreAdapter;

    private RecyclerView recyclerView;

    private SearchFragmentTagHelper tagHelper;

    private HorizontalScrollView quickFiltersScrollView, suggestionsScrollView, activeFiltersScrollView;

    private TextView quickFiltersLabel, suggestionsLabel, activeFiltersLabel;

    /**
     * Opts the fragment into options-menu callbacks, so onOptionsItemSelected receives the rateme
     * item.
     */
    public SearchFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * mutate() gives each view its own drawable state, so recolouring doesn't leak into other
     * views that share the same background resource. Only GradientDrawable backgrounds are
     * recoloured; any other background is left as it is.
     */
    private void applyTheme() {
        Drawable bg = searchLayout.getBackground().mutate();
        if (bg instanceof GradientDrawable) {
            GradientDrawable layoutShape = (GradientDrawable) bg;
            // Fill and 1px stroke use the same dark colour, so the border doesn't stand out from
            // the fill.
            layoutShape.setColor(Constants.getThemePrimaryDarkColor());
            layoutShape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        Drawable bg2 = search.getBackground().mutate();
        if (bg2 instanceof GradientDrawable) {
            GradientDrawable searchShape = (GradientDrawable) bg2;
            searchShape.setColor(Constants.getThemePrimaryDarkColor());
            searchShape.setStroke(1, Constants.getThemePrimaryDarkColor());
        }

        searchLayout.setDefaultHintTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));
        searchLayout.setHelperTextColor(ColorStateList.valueOf(Constants.getThemeTextColor()));

        search.setTextColor(Constants.getThemeTextColor());
        search.setTextSize(Constants.getThemeFontSize());
    }

    /**
     * Shows the empty state and hides the list, the count and the progress row; used when neither
     * text nor filters remain.
     */
    private void clearSearchResults() {
        diaryList.clear();
        if (scoreAdapter != null) {
            scoreAdapter.notifyDataSetChanged();
        }
        noDiaryFound.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        searchEntriesCount.setVisibility(View.GONE);
        searchProgressLL.setVisibility(View.GONE);
    }

    /**
     * Any exception is logged and swallowed, so the fragment still opens, without tag filtering.
     */
    private void initializeTagFilterComponents(View v) {
        try {
            // Initialize tag filter UI components
            quickFiltersContainer = v.findViewById(R.id.searchQuickFiltersContainer);
            quickFiltersScrollView = v.findViewById(R.id.searchQuickFiltersScrollView);
            quickFiltersLabel = v.findViewById(R.id.searchQuickFiltersLabel);
            
            suggestionsContainer = v.findViewById(R.id.searchTagSuggestionsContainer);
            suggestionsScrollView = v.findViewById(R.id.searchTagSuggestionsScrollView);
            suggestionsLabel = v.findViewById(R.id.searchTagSuggestionsLabel);
            
            activeFiltersContainer = v.findViewById(R.id.searchActiveFiltersContainer);
            activeFiltersScrollView = v.findViewById(R.id.searchActiveFiltersScrollView);
            activeFiltersLabel = v.findViewById(R.id.searchActiveFiltersLabel);

            // The helper is built only if all three containers exist. Otherwise tagHelper stays
            // null, every later use null-checks it, and no text watcher is added, so userEntered
            // then changes only through the search action.
            if (quickFiltersContainer != null && suggestionsContainer != null && activeFiltersContainer != null) {
                tagHelper = new SearchFragmentTagHelper(
                    getContext(),
                    quickFiltersContainer, quickFiltersScrollView, quickFiltersLabel,
                    suggestionsContainer, suggestionsScrollView, suggestionsLabel,
                    activeFiltersContainer, activeFiltersScrollView, activeFiltersLabel
                );
                
                tagHelper.initialize();
                
                // Reruns the search when filters change. With no text, for example userEntered
                // null or "  ", and no filters left, the results are cleared instead.
                tagHelper.setOnFilterChangedListener(() -> {
                    // Trigger search when filters change
                    boolean hasText = userEntered != null && !userEntered.trim().isEmpty();
                    boolean hasFilters = tagHelper != null && tagHelper.hasActiveFilters();
                    
                    if (hasText || hasFilters) {
                        // Trigger search if we have text OR filters
                        reloadSearchResult();
                    } else {
                        // Clear results if we have neither text nor filters
                        clearSearchResults();
                    }
                });
                
                // Add text change listener for real-time suggestions and search filtering
                search.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Suggestions follow every keystroke, using the trimmed text.
                        String query = s.toString().trim();
                        // Update suggestions
                        tagHelper.updateSuggestions(query);
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing non-empty text only records it here; the search itself waits for
                        // the search action, a filter change or onResume.
                        String currentText = s.toString().trim();
                        // True only when text existed before and is now gone, e.g. "cat" deleted
                        // to "", so clearing an already empty field doesn't count.
                        boolean textBecameEmpty = userEntered != null && !userEntered.isEmpty() && currentText.isEmpty();
                        userEntered = currentText.isEmpty() ? null : currentText;
                        
                        // Handle different scenarios based on text and filters
                        if (textBecameEmpty || (currentText.isEmpty() && tagHelper != null && !tagHelper.hasActiveFilters())) {
                            if (tagHelper != null && tagHelper.hasActiveFilters()) {
                                // If we have filters but no text, still search with filters
                                reloadSearchResult();
                            } else if (textBecameEmpty) {
                                // Only clear if text was actually entered before and now cleared
                                clearSearchResults();
                            }
                        }
                        // Otherwise do nothing (keep current state)
                    }
                });
                
                android.util.Log.d("diary.plus.plus.jey", "Tag filter components initialized successfully");
            } else {
                android.util.Log.e("diary.plus.plus.jey", "Failed to initialize tag filter components - some views are null");
            }
        } catch (Exception e) {
            android.util.Log.e("diary.plus.plus.jey", "Error initializing tag filter components", e);
        }
    }

    private void prepareViews(View v) {
        search = v.findViewById(R.id.search);
        searchLayout = v.findViewById(R.id.searchLayout);
        // The helper text states the same 2-character minimum that the search action and
        // doInBackground enforce.
        searchLayout.setHelperText(String.format(getString(R.string.min_x_characters), 2));
        search.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Empty text is accepted, so pressing search on a cleared field reruns with
                // filters only. A single character is ignored.
                if (search.getText().toString().trim().isEmpty() || search.getText().toString().trim().length() >= 2) {
                    userEntered = Objects.requireNonNull(search.getText()).toString().trim();
                    // The progress row shown here is hidden again in onPostExecute.
                    searchProgressLL.setVisibility(View.VISIBLE);
                    // Logs event code 1011 with this label before searching.
                    HomeActivity.logFBEvent(1011, "search_diary");
                    KeyboardUtils.hideKeyboard(getActivity());
                    reloadSearchResult();
                }
            }
            // Returning true consumes every editor action, not only the search action.
            return true;
        });
        applyTheme();

        noDiaryFound = v.findViewById(R.id.noDiaryFound);
        noDiaryFound.setVisibility(View.GONE);
        searchEntriesCount = v.findViewById(R.id.searchEntriesCount);
        searchEntriesCount.setVisibility(View.GONE);
        searchProgressLL = v.findViewById(R.id.searchProgressLL);
        recyclerView = v.findViewById(R.id.searchDiaryRecyclerView);
        // Lets the RecyclerView skip a re-measure of its own size when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Rows that are added animate in over 100 ms.
        itemAnimator.setAddDuration(100);
        recyclerView.setItemAnimator(itemAnimator);
        // Placeholder adapter with highlighting off. onPostExecute replaces it whenever a search
        // returns entries.
        scoreAdapter = new ScoreAdapter(getContext(), diaryList, false, null);
        recyclerView.setAdapter(scoreAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecycleViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(getContext(), AddDiaryActivity.class);
                // REORDER_TO_FRONT brings an AddDiaryActivity already in the task to the front
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The position must index the same list the adapter shows. onPostExecute hands
                // both the same list for non-empty results.
                intent.putExtra(HomeFragment.EDITING_DIARY_ID, diaryList.get(position).getBoxid());
                intent.putExtra(FROM_SEARCH, true);
                intent.putExtra(USER_ENTERED, userEntered);
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        
        // Initialize tag filter components after basic views are set up
        initializeTagFilterComponents(v);
    }

    /**
     * Each call starts a new task. execute() uses AsyncTask's serial executor, so overlapping
     * requests run one after another and finish in the order they started.
     */
    private void reloadSearchResult() {
        new SearchDiaryAsync().execute();
    }

    private void showRateMe() {
        startActivity(new Intent(getContext(), RateMeActivity.class));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        // requireActivity() throws if the fragment isn't attached. The box comes from the BoxStore
        // held by MyApp.
        diaryBox = ((MyApp) requireActivity().getApplication()).getBoxStore().boxFor(Diary.class);
        // Recorded so onResume can tell whether the theme has changed since these views were
        // styled.
        currentTheme = Constants.getThemePrimaryColor();

        prepareViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Logs event 1016, opens RateMeActivity, then asks the activity to rebuild its options
        // menu.
        if (id == R.id.rateme) {
            HomeActivity.logFBEvent(1016, "rate_me_search");
            showRateMe();
            requireActivity().invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reruns the search on every resume, so entries edited in AddDiaryActivity show up again
        // with their new content. The progress row isn't shown for this rerun.
        reloadSearchResult();
        // Restyles only when the primary colour differs from the one last applied.
        if (currentTheme != Constants.getThemePrimaryColor()) {
            currentTheme = Constants.getThemePrimaryColor();
            applyTheme();
        }
    }

    @Override
    public void setMenuVisibility(final boolean isVisible) {
        android.util.Log.d("diary.plus.plus.jey", "SearchFragment setMenuVisibility: " + isVisible + " resumed? " + isResumed());
        // When the fragment's menu is hidden while the fragment is resumed, the soft keyboard is
        // hidden too, so it doesn't stay up over other content.
        if (!isVisible && isResumed()) {
            KeyboardUtils.hideKeyboard(requireActivity());
        }
        super.setMenuVisibility(isVisible);
    }

    /**
     * Runs one query per execute(), picking text-only, filters-only, combined, or no query from
     * the text and filter state at that moment.
     */
    private class SearchDiaryAsync extends AsyncTask<Void, Void, Void> {
        // The result list replaces the fragment's one, which the shown adapter and the click
        // handler index, only in onPostExecute, on the main thread.
        private List<Diary> diaryList;

        @Override
        protected Void doInBackground(Void... voids) {
            // The text is read once, so a change on the main thread meanwhile can't reach the
            // query half way.
            String userEntered = SearchFragment.this.userEntered;
            // The same 2-character minimum as the search action: "a" doesn't count as text, "ab"
            // does.
            boolean hasValidText = userEntered != null && userEntered.trim().length() >= 2;
            // Filter state is read here in the background, once per run.
            boolean hasActiveFilters = tagHelper != null && tagHelper.hasActiveFilters();
            
            // For example, "a" with no filters yields an empty list, which onPostExecute shows as
            // no results.
            if (!hasValidText && !hasActiveFilters) {
                // No text and no filters - show no results
                diaryList = new ArrayList<>();
                android.util.Log.d("diary.plus.plus.jey", "No valid text or tag filters - showing no results");
                return null;
            }
            
            if (hasValidText && !hasActiveFilters) {
                // Text only search
                QueryBuilder<Diary> builder = diaryBox
                        .query()
                        .contains(Diary_.dTitle, userEntered, QueryBuilder.StringOrder.CASE_INSENSITIVE).or()
                        .contains(Diary_.dMessage, userEntered, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                
                // Each word widens the match rather than narrowing it. "red car" matches entries
                // whose title or message contains "red car", "red" or "car". A single word adds
                // nothing, since the whole phrase already covers it.
                String[] searchWords = userEntered.split(" ");
                if (searchWords.length > 1) {
                    for (String word : searchWords) {
                        // Consecutive spaces give empty words, which would match every entry
                        if (word.isEmpty()) {
                            continue;
                        }
                        builder = builder.or().contains(Diary_.dTitle, word, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                                .or().contains(Diary_.dMessage, word, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                    }
                }
                
                // Newest entries first, by dDate.
                diaryList = builder.orderDesc(Diary_.dDate).build().find();
                android.util.Log.d("diary.plus.plus.jey", "Performed text-only search, found " + diaryList.size() + " results");
                
            } else if (!hasValidText && hasActiveFilters) {
                // Tag filters only
                QueryBuilder<Diary> builder = diaryBox.query();
                // The helper's returned builder is kept, since it may add to or replace the one
                // passed in.
                builder = tagHelper.applyTagFiltersToQuery(builder);
                diaryList = builder.orderDesc(Diary_.dDate).build().find();
                android.util.Log.d("diary.plus.plus.jey", "Performed tag-only search, found " + diaryList.size() + " results");
                
            } else {
                // Combined text and tag search - use OR logic to combine results
                // First, get results from text search
                QueryBuilder<Diary> textBuilder = diaryBox
                        .query()
                        .contains(Diary_.dTitle, userEntered, QueryBuilder.StringOrder.CASE_INSENSITIVE).or()
                        .contains(Diary_.dMessage, userEntered, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                
                // Same word expansion as the text-only branch, so the combined search finds
                // exactly what a text-only search would.
                String[] searchWords = userEntered.split(" ");
                if (searchWords.length > 1) {
                    for (String word : searchWords) {
                        // Consecutive spaces give empty words, which would match every entry
                        if (word.isEmpty()) {
                            continue;
                        }
                        textBuilder = textBuilder.or().contains(Diary_.dTitle, word, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                                .or().contains(Diary_.dMessage, word, QueryBuilder.StringOrder.CASE_INSENSITIVE);
                    }
                }
                // Text matches, newest first.
                List<Diary> textResults = textBuilder.orderDesc(Diary_.dDate).build().find();
                
                // Then, get results from tag filters
                QueryBuilder<Diary> tagBuilder = diaryBox.query();
                tagBuilder = tagHelper.applyTagFiltersToQuery(tagBuilder);
                // Tag matches, newest first, found independently of the text.
                List<Diary> tagResults = tagBuilder.orderDesc(Diary_.dDate).build().find();
                
                // Combine results without duplicates (union of both sets)
                List<Diary> combinedResults = new ArrayList<>();
                // Deduplicates by box id. Text hits come first, then tag-only hits, so the list
                // isn't sorted by date overall: text hits 5,3 and tag hits 7,5 give 5,3,7.
                java.util.Set<Long> seenIds = new java.util.HashSet<>();
                
                // Add text search results first
                for (Diary diary : textResults) {
                    if (!seenIds.contains(diary.getBoxid())) {
                        combinedResults.add(diary);
                        seenIds.add(diary.getBoxid());
                    }
                }
                
                // Add tag filter results that aren't already included
                for (Diary diary : tagResults) {
                    if (!seenIds.contains(diary.getBoxid())) {
                        combinedResults.add(diary);
                        seenIds.add(diary.getBoxid());
                    }
                }
                
                diaryList = combinedResults;
                android.util.Log.d("diary.plus.plus.jey", "Performed combined text+tag search (OR logic), found " + diaryList.size() + " results");
                android.util.Log.d("diary.plus.plus.jey", "Text results: " + textResults.size() + ", Tag results: " + tagResults.size());
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment left meanwhile has no screen to show the result on.
            if (!isAdded()) return;
            // From here on the click handler indexes the list this run produced.
            SearchFragment.this.diaryList = diaryList;
            searchProgressLL.setVisibility(View.GONE);
            // An empty result leaves the previous adapter in place and shows only the empty state.
            if (diaryList == null || diaryList.size() == 0) {
                noDiaryFound.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                searchEntriesCount.setVisibility(View.GONE);
            } else {
                noDiaryFound.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                searchEntriesCount.setVisibility(View.VISIBLE);
                
                // Create adapter with search text highlighting if we have valid user text input
                boolean hasValidText = userEntered != null && userEntered.trim().length() >= 2;
                boolean hasActiveFilters = tagHelper != null && tagHelper.hasActiveFilters();
                
                // Enable highlighting if we have valid user text input
                // This includes both text-only searches and combined text+filter searches
                if (!hasValidText && hasActiveFilters) {
                    // Tag filters only - no text to highlight
                    scoreAdapter = new ScoreAdapter(getContext(), diaryList, false, null);
                } else {
                    // Has valid text input (with or without filters) - enable highlighting
                    scoreAdapter = new ScoreAdapter(getContext(), diaryList, true, userEntered);
                }
                
                // A fresh adapter is set for each non-empty result, so it holds the same list the
                // fragment field now points to.
                recyclerView.setAdapter(scoreAdapter);
                scoreAdapter.notifyDataSetChanged();
                // Label text followed by the count, e.g. the total_entries string plus " - 3" for
                // three matches.
                String totalEntries = getString(R.string.total_entries) + " - " + diaryList.size();
                searchEntriesCount.setText(totalEntries);
            }
        }
    }
}
