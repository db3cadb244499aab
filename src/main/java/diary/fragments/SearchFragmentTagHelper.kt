package diary.fragments

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import diary.R
import diary.modal.Diary
import diary.modal.Diary_
import diary.plus.plus.Constants
import diary.plus.plus.MyApp
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder

/**
 * Helper class to manage tag-based filtering in SearchFragment
 * Handles suggestions, quick filters, and active filter management
 */
class SearchFragmentTagHelper(
    private val context: Context,
    private val quickFiltersContainer: LinearLayout,
    private val quickFiltersScrollView: HorizontalScrollView,
    private val quickFiltersLabel: TextView,
    private val suggestionsContainer: LinearLayout,
    private val suggestionsScrollView: HorizontalScrollView,
    private val suggestionsLabel: TextView,
    private val activeFiltersContainer: LinearLayout,
    private val activeFiltersScrollView: HorizontalScrollView,
    private val activeFiltersLabel: TextView
) {
    
    /**
     * The cast requires the application to be MyApp. Otherwise building this helper throws
     * ClassCastException.
     */
    private val boxStore: BoxStore = (context.applicationContext as MyApp).boxStore
    private val diaryBox: Box<Diary> = boxStore.boxFor(Diary::class.java)
    
    // State for active tag filters
    private val activeTagFilters = mutableSetOf<String>()
    
    // Callback to notify SearchFragment when filters change
    private var onFilterChangedListener: Runnable? = null
    
    /**
     * Initialize quick filters by loading popular tags
     */
    fun initialize() {
        Log.d(TAG, "Initializing SearchFragmentTagHelper")
        loadPopularTags()
    }
    
    /**
     * Set listener to be called when filter state changes
     */
    fun setOnFilterChangedListener(listener: Runnable) {
        this.onFilterChangedListener = listener
    }
    
    /**
     * Get current active tag filters
     */
    fun getActiveTagFilters(): Set<String> {
        // toSet returns a new set, so callers cannot change the internal filter state through it.
        return activeTagFilters.toSet()
    }
    
    /**
     * Check if there are any active tag filters
     */
    fun hasActiveFilters(): Boolean {
        return activeTagFilters.isNotEmpty()
    }
    
    /**
     * Clear all active tag filters
     */
    fun clearAllFilters() {
        // Clearing an already empty set does nothing, so the listener is not fired.
        if (activeTagFilters.isNotEmpty()) {
            activeTagFilters.clear()
            updateActiveFiltersDisplay()
            onFilterChangedListener?.run()
            Log.d(TAG, "Cleared all tag filters")
        }
    }
    
    /**
     * Add a tag filter
     */
    fun addTagFilter(tag: String) {
        // Tags are normalized the same way as parseTagsFromString, so chip tags and stored filters
        // compare equal. Blank tags and duplicates are ignored, and the listener fires only when
        // the set actually changes.
        val normalizedTag = tag.trim().lowercase()
        if (normalizedTag.isNotEmpty() && !activeTagFilters.contains(normalizedTag)) {
            activeTagFilters.add(normalizedTag)
            updateActiveFiltersDisplay()
            onFilterChangedListener?.run()
            Log.d(TAG, "Added tag filter: $normalizedTag")
        }
    }
    
    /**
     * Remove a tag filter
     */
    fun removeTagFilter(tag: String) {
        // The tag is normalized here too, so a caller can pass the tag in any case or with
        // surrounding spaces.
        val normalizedTag = tag.trim().lowercase()
        if (activeTagFilters.remove(normalizedTag)) {
            updateActiveFiltersDisplay()
            onFilterChangedListener?.run()
            Log.d(TAG, "Removed tag filter: $normalizedTag")
        }
    }
    
    /**
     * Update tag suggestions based on search query
     */
    fun updateSuggestions(query: String) {
        try {
            if (query.trim().isEmpty()) {
                hideSuggestions()
                return
            }
            
            // Suggestions match parsed tags, which are already lowercase, so the query is
            // lowercased the same way. For example, "wo" matches both "work" and "homework".
            val normalizedQuery = query.trim().lowercase()
            val suggestions = getTagSuggestionsForQuery(normalizedQuery)
            
            if (suggestions.isNotEmpty()) {
                suggestionsContainer.removeAllViews()
                
                // Add suggestion chips (limit to 8)
                suggestions.take(MAX_SUGGESTIONS).forEach { tag ->
                    if (!activeTagFilters.contains(tag)) { // Don't show already selected filters
                        val chip = createSuggestionChip(tag)
                        suggestionsContainer.addView(chip)
                    }
                }
                
                // All of the first MAX_SUGGESTIONS matches may already be active filters, which
                // leaves no chips. The limit is applied before active tags are skipped, so fewer
                // than eight chips can show.
                if (suggestionsContainer.childCount > 0) {
                    suggestionsLabel.visibility = View.VISIBLE
                    suggestionsScrollView.visibility = View.VISIBLE
                } else {
                    hideSuggestions()
                }
                
                // The logged count is every match found, not the number of chips shown.
                Log.d(TAG, "Updated suggestions: ${suggestions.size} found for query '$query'")
            } else {
                hideSuggestions()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating suggestions for query '$query'", e)
            hideSuggestions()
        }
    }
    
    /**
     * Get popular tags to display in quick filters
     */
    private fun getPopularTagsFromDiaries(): List<String> {
        val tagCounts = mutableMapOf<String, Int>()
        
        try {
            val allDiaries = diaryBox.all
            
            for (diary in allDiaries) {
                val diaryTags = diary.getdExtraString1()?.let { tagString ->
                    if (tagString.isNotBlank()) {
                        parseTagsFromString(tagString)
                    } else {
                        emptyList()
                    }
                } ?: emptyList()
                
                // A tag is counted once per occurrence, and parsing does not remove duplicates, so
                // "work, Work, home" in a single diary gives work=2 and makes it popular. Only
                // counts above 1 are kept. sortedByDescending is stable and mutableMapOf keeps
                // insertion order, so tied tags stay in first-seen order.
                diaryTags.forEach { tag ->
                    tagCounts[tag] = (tagCounts[tag] ?: 0) + 1
                }
            }
            
            // Return tags that appear more than once, sorted by frequency
            return tagCounts.entries
                .filter { it.value > 1 }
                .sortedByDescending { it.value }
                .map { it.key }
                
        } catch (e: Exception) {
            Log.e(TAG, "Error getting popular tags", e)
            return emptyList()
        }
    }
    
    /**
     * Get tag suggestions that match the query string
     */
    private fun getTagSuggestionsForQuery(query: String): List<String> {
        val matchingTags = mutableSetOf<String>()
        
        try {
            val allDiaries = diaryBox.all
            
            for (diary in allDiaries) {
                val diaryTags = diary.getdExtraString1()?.let { tagString ->
                    if (tagString.isNotBlank()) {
                        parseTagsFromString(tagString)
                    } else {
                        emptyList()
                    }
                } ?: emptyList()
                
                // Find tags that contain the query
                diaryTags.forEach { tag ->
                    if (tag.contains(query)) {
                        matchingTags.add(tag)
                    }
                }
            }
            
            // The set removes tags shared by several diaries, and the result is sorted
            // alphabetically.
            return matchingTags.toList().sorted()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error getting tag suggestions", e)
            return emptyList()
        }
    }
    
    /**
     * Parse tags from comma-separated string
     */
    private fun parseTagsFromString(tagString: String): List<String> {
        return tagString
            .split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
    }
    
    /**
     * Load and display popular tags in quick filters
     */
    private fun loadPopularTags() {
        try {
            val popularTags = getPopularTagsFromDiaries()
            
            if (popularTags.isNotEmpty()) {
                // Chips are rebuilt only here, and initialize is the only caller, so quick filters
                // are not refreshed when filters change.
                quickFiltersContainer.removeAllViews()
                
                // Add chips for popular tags (limit to 10)
                popularTags.take(MAX_QUICK_FILTERS).forEach { tag ->
                    val chip = createQuickFilterChip(tag)
                    quickFiltersContainer.addView(chip)
                }
                
                quickFiltersLabel.visibility = View.VISIBLE
                quickFiltersScrollView.visibility = View.VISIBLE
                
                // The logged count includes popular tags beyond MAX_QUICK_FILTERS that are not
                // shown.
                Log.d(TAG, "Loaded ${popularTags.size} popular tags")
            } else {
                hideQuickFilters()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading popular tags", e)
            hideQuickFilters()
        }
    }
    
    /**
     * Create a quick filter chip for popular tags
     */
    private fun createQuickFilterChip(tag: String): TextView {
        val chip = createBaseChip(tag).apply {
            setBackgroundResource(R.drawable.bg_green_drak_drawble)
            setOnClickListener {
                addTagFilter(tag)
            }
        }
        
        applyThemeToChip(chip)
        return chip
    }
    
    /**
     * Create a suggestion chip
     */
    private fun createSuggestionChip(tag: String): TextView {
        val chip = createBaseChip(tag).apply {
            setBackgroundResource(R.drawable.bg_green_drak_drawble)
            setOnClickListener {
                addTagFilter(tag)
            }
        }
        
        applyThemeToChip(chip)
        return chip
    }
    
    /**
     * Create an active filter chip with remove option
     */
    private fun createActiveFilterChip(tag: String): TextView {
        // The label carries the removal mark, but the click handler removes the plain tag, so the
        // mark never reaches removeTagFilter.
        val chip = createBaseChip("\u2715 $tag").apply {
            setBackgroundResource(R.drawable.bg_green_drak_drawble)
            setOnClickListener {
                removeTagFilter(tag)
            }
        }
        
        applyAccentToChip(chip)
        return chip
    }
    
    /**
     * Create the "Clear All" chip
     */
    private fun createClearAllChip(): TextView {
        val clearText = context.getString(R.string.clear_all)
        val chip = createBaseChip(clearText).apply {
            setBackgroundResource(R.drawable.bg_green_drak_drawble)
            textSize = 10f
            setOnClickListener {
                clearAllFilters()
            }
        }
        
        applyAccentToChip(chip)
        return chip
    }
    
    /**
     * Create a base chip with common properties
     */
    private fun createBaseChip(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 10f
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            // setPadding and setMargins take pixels, not density-independent units.
            setPadding(12, 6, 12, 6)
            
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 8, 0)
            }
        }
    }
    
    /**
     * Apply theme colors to a chip
     */
    private fun applyThemeToChip(chip: TextView) {
        // mutate() keeps the recolor from affecting other views that share this drawable's state.
        // If the background is not a GradientDrawable, it keeps its resource colors.
        val drawable = chip.background?.mutate() as? GradientDrawable
        drawable?.apply {
            setColor(Constants.getThemePrimaryDarkColor())
            setStroke(1, Constants.getThemePrimaryDarkColor())
        }
    }
    
    /**
     * Apply accent color for active filters
     */
    private fun applyAccentToChip(chip: TextView) {
        val drawable = chip.background?.mutate() as? GradientDrawable
        drawable?.apply {
            setColor(context.getColor(R.color.colorAccent))
            setStroke(1, context.getColor(R.color.colorAccent))
        }
    }
    
    /**
     * Update the display of active filters
     */
    private fun updateActiveFiltersDisplay() {
        // The section is rebuilt from scratch on every change. Clear All comes first, followed by
        // the active tags in the order they were added, because mutableSetOf keeps insertion
        // order.
        activeFiltersContainer.removeAllViews()
        
        if (activeTagFilters.isEmpty()) {
            hideActiveFilters()
            return
        }
        
        // Add "Clear All" button first
        val clearAllChip = createClearAllChip()
        activeFiltersContainer.addView(clearAllChip)
        
        // Add individual active filter chips
        activeTagFilters.forEach { tag ->
            val chip = createActiveFilterChip(tag)
            activeFiltersContainer.addView(chip)
        }
        
        activeFiltersLabel.visibility = View.VISIBLE
        activeFiltersScrollView.visibility = View.VISIBLE
    }
    
    /**
     * Hide the quick filters section
     */
    private fun hideQuickFilters() {
        quickFiltersLabel.visibility = View.GONE
        quickFiltersScrollView.visibility = View.GONE
    }
    
    /**
     * Hide the suggestions section
     */
    private fun hideSuggestions() {
        suggestionsLabel.visibility = View.GONE
        suggestionsScrollView.visibility = View.GONE
    }
    
    /**
     * Hide the active filters section
     */
    private fun hideActiveFilters() {
        activeFiltersLabel.visibility = View.GONE
        activeFiltersScrollView.visibility = View.GONE
    }
    
    /**
     * Apply tag filters to a QueryBuilder
     * This method adds tag-based conditions to existing diary queries
     */
    fun applyTagFiltersToQuery(queryBuilder: QueryBuilder<Diary>): QueryBuilder<Diary> {
        // With no active tags the builder is returned untouched, so the caller's query runs
        // unfiltered.
        if (activeTagFilters.isEmpty()) {
            return queryBuilder
        }
        
        var modifiedQuery = queryBuilder
        var isFirstCondition = true
        
        // Add AND conditions for each active tag filter
        activeTagFilters.forEach { tag ->
            if (isFirstCondition) {
                // Check if the query is already in a condition state
                try {
                    // Each tag is matched as a case-insensitive substring of the raw dExtraString1
                    // text here; the filter below keeps only whole tags. If and() throws
                    // IllegalStateException, the first tag is added as a plain condition instead.
                    modifiedQuery = modifiedQuery.and().contains(Diary_.dExtraString1, tag, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    isFirstCondition = false
                } catch (e: IllegalStateException) {
                    // If not in condition state, start a new condition
                    modifiedQuery = modifiedQuery.contains(Diary_.dExtraString1, tag, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    isFirstCondition = false
                }
            } else {
                // Every tag after the first joins with and(), so a diary must contain all active
                // tags to pass.
                modifiedQuery = modifiedQuery.and().contains(Diary_.dExtraString1, tag, QueryBuilder.StringOrder.CASE_INSENSITIVE)
            }
        }
        
        // A substring also matches inside a longer tag ("book" in "books"), so each diary must
        // carry every active tag whole.
        val tags = activeTagFilters.toSet()
        modifiedQuery = modifiedQuery.filter { diary ->
            diary.getdExtraString1().orEmpty().split(",").map { it.trim().lowercase() }.containsAll(tags)
        }

        Log.d(TAG, "Applied ${activeTagFilters.size} tag filters to query")
        return modifiedQuery
    }
    
    companion object {
        private const val TAG = "SearchFragmentTagHelper"
        private const val MAX_QUICK_FILTERS = 10
        private const val MAX_SUGGESTIONS = 8
    }
}
