/*
 * Builds tag statistics for diary entries in a chosen date range and draws them into two
 * MPAndroidChart pie charts. getTagAnalyticsData reads the range's diaries from ObjectBox, gathers
 * each entry's tags, and groups the entry moods under each normalized tag name; totals, top tags
 * and mood correlations are all derived from that one grouping. The two setup methods consume the
 * resulting TagAnalyticsData, so it must be computed first. Each setup method builds its entries
 * on the calling thread, then configures the chart inside pieChart.post so view work runs on the
 * UI thread, and any failure hides the chart.
 */
package diary.fragments

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter

import diary.R
import diary.modal.Diary
import diary.modal.DiaryTag
import diary.modal.Diary_
import diary.modal.Tag
import diary.modal.TagCompatibilityHelper
import diary.modal.TagHelper
import diary.plus.plus.MyApp

import io.objectbox.Box
import io.objectbox.BoxStore

import org.joda.time.DurationFieldType
import org.joda.time.LocalDate

/**
 * The constructor casts context.applicationContext to MyApp to reach the BoxStore, so it throws if
 * the application is not MyApp; the same context resolves every string and color used below.
 */
class GraphFragmentTagAnalyticsHelper(private val context: Context) {
    
    companion object {
        private const val TAG = "GraphFragmentTagAnalyticsHelper"
        /**
         * Every list in tagUsageMap holds at least one mood, so a threshold of 1 lets the filter
         * keep every tag.
         */
        private const val MIN_TAG_USAGE_FOR_CHART = 1
        /**
         * Caps the slice count in both charts: top tags in the usage chart and tag/mood pairs in
         * the context chart.
         */
        private const val MAX_TAGS_IN_CHART = 20
    }

    // ObjectBox stores
    private val boxStore: BoxStore = (context.applicationContext as MyApp).boxStore
    /**
     * These boxes come from the shared BoxStore; diaryBox feeds the date-range queries and the tag
     * boxes back TagHelper.
     */
    private val diaryBox: Box<Diary> = boxStore.boxFor(Diary::class.java)
    private val tagBox: Box<Tag> = boxStore.boxFor(Tag::class.java)
    private val diaryTagBox: Box<DiaryTag> = boxStore.boxFor(DiaryTag::class.java)
    
    // Tag management system
    private val tagHelper = TagHelper(tagBox, diaryTagBox)
    @Suppress("unused")
    private val tagCompatibilityHelper = TagCompatibilityHelper(diaryBox, tagHelper)

    /**
     * An all-zero instance with empty lists stands for both "no diaries in range" and "an error
     * occurred". topTags is sorted by usage descending and holds at most 20 items, while
     * tagMoodCorrelations covers every tag.
     */
    data class TagAnalyticsData(
        val totalUniqueTagsUsed: Int,
        val totalTagUsages: Int,
        val averageTagsPerEntry: Float,
        val topTags: List<TagUsageData>,
        val tagMoodCorrelations: List<TagMoodCorrelation>
    )

    /**
     * moodDistribution maps a mood value to the number of tagged usages with that mood, so its
     * counts sum to usageCount.
     */
    data class TagUsageData(
        val tagName: String,
        val usageCount: Int,
        val averageMood: Float,
        val moodDistribution: Map<Int, Int>
    )

    /**
     * moodVariance is the population variance of the tag's moods; strongCorrelation is true when
     * averageMood differs from 2 by more than 0.5.
     */
    data class TagMoodCorrelation(
        val tagName: String,
        val averageMood: Float,
        val moodVariance: Float,
        val strongCorrelation: Boolean
    )

    /**
     * One instance per (tag, mood) pair; percentage is that pair's share of the tag's usages, e.g.
     * 2 of 3 usages gives about 66.7.
     */
    data class TagMoodContext(
        val tagName: String,
        val moodLevel: Int,
        val usageCount: Int,
        val moodName: String,
        val percentage: Float
    )

    /**
     * dateRangeOrdinal must lie in 0 until CURRENT_RANGE.values().size; this lookup runs before
     * the try in the internal method, so a bad ordinal throws to the caller instead of returning
     * empty data.
     */
    fun getTagAnalyticsData(dateRangeOrdinal: Int): TagAnalyticsData {
        return getTagAnalyticsDataInternal(CURRENT_RANGE.values()[dateRangeOrdinal])
    }

    private fun getTagAnalyticsDataInternal(dateRange: CURRENT_RANGE): TagAnalyticsData {
        Log.d(TAG, "Getting tag analytics data for range: $dateRange")
        
        return try {
            val diaries = getDiariesForDateRange(dateRange)
            
            // An empty range returns the zero result early, which also keeps the division at 113
            // away from zero.
            if (diaries.isEmpty()) {
                return TagAnalyticsData(0, 0, 0f, emptyList(), emptyList())
            }

            val tagUsageMap = mutableMapOf<String, MutableList<Int>>() // tag -> list of moods
            var totalTagUsages = 0

            // Each diary adds its mood once per tag it carries. For example, a mood-1 entry whose
            // tag string is "Work, work" adds [1, 1] under "work" and raises totalTagUsages by 2.
            diaries.forEach { diary ->
                val tags = getTagsForDiary(diary)
                if (tags.isNotEmpty()) {
                    tags.forEach { tagName ->
                        val normalizedTag = tagName.lowercase().trim()
                        tagUsageMap.getOrPut(normalizedTag) { mutableListOf() }
                            .add(diary.getdMood())
                        totalTagUsages++
                    }
                }
            }

            val totalUniqueTagsUsed = tagUsageMap.size
            // Divides by every diary in range, including untagged ones, e.g. 10 usages over 4
            // entries gives 2.5.
            val averageTagsPerEntry = if (diaries.isNotEmpty()) {
                totalTagUsages.toFloat() / diaries.size
            } else 0f

            // sortedByDescending is stable and mutableMapOf keeps insertion order, so tags with
            // equal counts keep their first-seen order, which follows the newest-first diary
            // order.
            val topTags = tagUsageMap.entries
                .filter { it.value.size >= MIN_TAG_USAGE_FOR_CHART }
                .map { (tagName, moods) ->
                    TagUsageData(
                        tagName = tagName,
                        usageCount = moods.size,
                        averageMood = moods.average().toFloat(),
                        moodDistribution = moods.groupingBy { it }.eachCount()
                    )
                }
                .sortedByDescending { it.usageCount }
                .take(MAX_TAGS_IN_CHART)

            // Correlations use the full tagUsageMap, not just the 20 top tags.
            val tagMoodCorrelations = calculateTagMoodCorrelations(tagUsageMap)

            TagAnalyticsData(
                totalUniqueTagsUsed = totalUniqueTagsUsed,
                totalTagUsages = totalTagUsages,
                averageTagsPerEntry = averageTagsPerEntry,
                topTags = topTags,
                tagMoodCorrelations = tagMoodCorrelations
            )

        } catch (e: Exception) {
            Log.e(TAG, "Error getting tag analytics data", e)
            TagAnalyticsData(0, 0, 0f, emptyList(), emptyList())
        }
    }

    /**
     * Plots one slice per top tag, sized by usage count; with no top tags the chart is hidden
     * instead of being left with stale data.
     */
    fun setupTagUsagePieChart(pieChart: PieChart, analyticsData: TagAnalyticsData) {
        try {
            if (analyticsData.topTags.isEmpty()) {
                pieChart.post {
                    pieChart.visibility = View.GONE
                }
                return
            }

            val topTags = analyticsData.topTags.take(MAX_TAGS_IN_CHART)
            
            if (topTags.isEmpty()) {
                pieChart.post {
                    pieChart.visibility = View.GONE
                }
                return
            }

            // PieChart sizes each slice in proportion to its value, so a tag used 6 times gets
            // twice the arc of one used 3 times.
            val pieEntries = ArrayList<PieEntry>()
            topTags.forEach { tagData ->
                pieEntries.add(PieEntry(tagData.usageCount.toFloat(), tagData.tagName))
            }

            // Run UI setup on main thread
            pieChart.post {
                // A posted runnable runs later, outside the outer try, so it needs its own catch
                // to hide the chart on failure.
                try {
                    val dataSet = PieDataSet(pieEntries, context.getString(R.string.tag_usage))
                    // MPAndroidChart reuses the colors cyclically, so with more than 10 tags the
                    // 1st and 11th slices share a color.
                    dataSet.colors = getTagChartColors()
                    dataSet.valueTextColor = Color.WHITE
                    dataSet.valueTextSize = 12f
                    // Truncates slice values to whole numbers so counts show as "3", not "3.0".
                    dataSet.valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return value.toInt().toString()
                        }
                    }

                    val data = PieData(dataSet)
                    pieChart.setData(data)
                    pieChart.description.isEnabled = false
                    pieChart.setDrawHoleEnabled(true)
                    // Both radii are percentages of the pie radius, so the transparent ring
                    // extends 5 points beyond the 35 percent hole.
                    pieChart.setHoleRadius(35f)
                    pieChart.setTransparentCircleRadius(40f)
                    pieChart.setHoleColor(Color.TRANSPARENT)

                    val legend = pieChart.legend
                    legend.isEnabled = true
                    legend.textColor = Color.WHITE
                    legend.orientation = Legend.LegendOrientation.VERTICAL
                    legend.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                    legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                    legend.setDrawInside(false)

                    pieChart.setEntryLabelColor(Color.WHITE)
                    pieChart.setEntryLabelTextSize(10f)
                    // Visibility is restored here because an earlier call may have set it to GONE;
                    // invalidate redraws the chart, then the 1000 ms animation plays.
                    pieChart.visibility = View.VISIBLE
                    pieChart.invalidate()
                    pieChart.animateY(1000)
                    Log.d(TAG, "Tag usage pie chart setup completed with ${pieEntries.size} entries")
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting up tag usage pie chart on UI thread", e)
                    pieChart.visibility = View.GONE
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up tag usage pie chart", e)
            // The hide is posted so that the visibility change happens on the UI thread even when
            // this catch runs on another thread.
            pieChart.post {
                pieChart.visibility = View.GONE
            }
        }
    }

    /**
     * Only topTags feed this chart, so at most 20 tags appear. Each tag is split into one slice
     * per mood it occurred with, and the 20 largest pairs are kept.
     */
    fun setupTagMoodContextChart(pieChart: PieChart, analyticsData: TagAnalyticsData) {
        try {
            val tagMoodMap = buildTagMoodMap(analyticsData)
            
            if (tagMoodMap.isEmpty()) {
                pieChart.post {
                    pieChart.visibility = View.GONE
                }
                return
            }

            // The result is sorted by count descending, then by mood level ascending, so take at
            // 237 keeps the largest pairs.
            val moodContextData = calculateTagMoodContext(tagMoodMap)
            
            if (moodContextData.isEmpty()) {
                pieChart.post {
                    pieChart.visibility = View.GONE
                }
                return
            }

            val topContexts = moodContextData.take(MAX_TAGS_IN_CHART)

            val pieEntries = ArrayList<PieEntry>()
            // The lambda parameter shadows the class field named context only inside this lambda.
            // A label for tag "work" with mood 2 reads "work (Neutral)".
            topContexts.forEach { context ->
                val label = "${context.tagName} (${context.moodName})"
                pieEntries.add(PieEntry(context.usageCount.toFloat(), label))
            }

            // Run UI setup on main thread
            pieChart.post {
                try {
                    val dataSet = PieDataSet(pieEntries, context.getString(R.string.tags_by_mood_context))
                    // Colors are derived from the same topContexts list in the same order, so the
                    // color at index i matches slice i.
                    dataSet.colors = getMoodContextColors(topContexts)
                    dataSet.valueTextColor = Color.WHITE
                    dataSet.valueTextSize = 10f
                    dataSet.valueFormatter = object : ValueFormatter() {
                        override fun getFormattedValue(value: Float): String {
                            return value.toInt().toString()
                        }
                    }

                    val data = PieData(dataSet)
                    pieChart.setData(data)
                    pieChart.description.isEnabled = false
                    pieChart.setDrawHoleEnabled(true)
                    pieChart.setHoleRadius(30f)
                    pieChart.setTransparentCircleRadius(35f)
                    pieChart.setHoleColor(Color.TRANSPARENT)

                    val legend = pieChart.legend
                    legend.isEnabled = true
                    legend.textColor = Color.WHITE
                    legend.orientation = Legend.LegendOrientation.VERTICAL
                    legend.verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                    legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT

                    pieChart.setEntryLabelColor(Color.WHITE)
                    pieChart.setEntryLabelTextSize(8f)
                    pieChart.visibility = View.VISIBLE
                    pieChart.invalidate()
                    pieChart.animateY(1000)
                    Log.d(TAG, "Tag mood context chart setup completed with ${pieEntries.size} entries")
                } catch (e: Exception) {
                    Log.e(TAG, "Error setting up tag mood context chart on UI thread", e)
                    pieChart.visibility = View.GONE
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error setting up tag mood context chart", e)
            pieChart.post {
                pieChart.visibility = View.GONE
            }
        }
    }

    /**
     * Each bound comes from LocalDate.toDate().time, the start of that local day in milliseconds,
     * and ObjectBox between includes both bounds. Results are ordered newest first.
     */
    private fun getDiariesForDateRange(dateRange: CURRENT_RANGE): List<Diary> {
        return try {
            when (dateRange) {
                CURRENT_RANGE.LAST_7_DAYS -> {
                    val today = LocalDate()
                    // Subtracting 6 days spans seven calendar days including today, e.g. the 4th
                    // through the 10th.
                    val startDateTime = today.withFieldAdded(DurationFieldType.days(), -6).toDate().time
                    val endDateTime = today.toDate().time
                    
                    diaryBox.query()
                        .between(Diary_.dDate, startDateTime, endDateTime)
                        .orderDesc(Diary_.dDate)
                        .build().find()
                }
                CURRENT_RANGE.THIS_MONTH_SO_FAR -> {
                    val today = LocalDate()
                    val endDateTime = today.toDate().time
                    val startDateTime = today.withDayOfMonth(1).toDate().time
                    
                    diaryBox.query()
                        .between(Diary_.dDate, startDateTime, endDateTime)
                        .orderDesc(Diary_.dDate)
                        .build().find()
                }
                CURRENT_RANGE.LAST_MONTH -> {
                    // dayOfMonth().withMaximumValue() gives the month's last day, e.g. 28 or 29
                    // for February.
                    val lastMonth = LocalDate().minusMonths(1)
                    val startDateTime = lastMonth.withDayOfMonth(1).toDate().time
                    val endDateTime = lastMonth.dayOfMonth().withMaximumValue().toDate().time
                    
                    diaryBox.query()
                        .between(Diary_.dDate, startDateTime, endDateTime)
                        .orderDesc(Diary_.dDate)
                        .build().find()
                }
                CURRENT_RANGE.THIS_YEAR_SO_FAR -> {
                    val today = LocalDate()
                    val endDateTime = today.toDate().time
                    val startDateTime = today.withDayOfYear(1).toDate().time
                    
                    diaryBox.query()
                        .between(Diary_.dDate, startDateTime, endDateTime)
                        .orderDesc(Diary_.dDate)
                        .build().find()
                }
                CURRENT_RANGE.LAST_YEAR -> {
                    // dayOfYear().withMaximumValue() gives December 31 of that year, day 365 or
                    // 366.
                    val lastYear = LocalDate().minusYears(1)
                    val startDateTime = lastYear.withDayOfYear(1).toDate().time
                    val endDateTime = lastYear.dayOfYear().withMaximumValue().toDate().time
                    
                    diaryBox.query()
                        .between(Diary_.dDate, startDateTime, endDateTime)
                        .orderDesc(Diary_.dDate)
                        .build().find()
                }
            }
        } catch (e: Exception) {
            // A failed query yields an empty list, which the caller turns into the zero result.
            Log.e(TAG, "Error getting diaries for date range $dateRange", e)
            emptyList()
        }
    }

    /**
     * Tags linked through TagHelper take priority; the comma-separated string is read only when no
     * linked tags exist. For example, " a, ,b" yields ["a", "b"].
     */
    private fun getTagsForDiary(diary: Diary): List<String> {
        return try {
            // Try to get tags from the tag management system first
            val diaryTags = tagHelper.getTagsForDiary(diary.boxid)
            if (diaryTags.isNotEmpty()) {
                diaryTags.map { it.name }
            } else {
                // Fall back to the comma-separated tags stored on the diary
                val tagsString = diary.getdExtraString1()
                if (!tagsString.isNullOrBlank()) {
                    tagsString.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                } else {
                    emptyList()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting tags for diary ${diary.boxid}", e)
            emptyList()
        }
    }

    /**
     * Distance from mood 2 decides both the flag and the sort order. Moods [0, 1, 1] average 0.67,
     * a distance of 1.33, so the flag is true. Moods [2, 3] average 2.5, exactly 0.5 away, so the
     * strict comparison makes the flag false.
     */
    private fun calculateTagMoodCorrelations(tagUsageMap: Map<String, List<Int>>): List<TagMoodCorrelation> {
        return tagUsageMap.map { (tagName, moods) ->
            val averageMood = moods.average().toFloat()
            val variance = calculateVariance(moods)
            // Mood 2 is neutral; a strong correlation leans clearly away from it
            val strongCorrelation = kotlin.math.abs(averageMood - 2f) > 0.5f
            
            TagMoodCorrelation(
                tagName = tagName,
                averageMood = averageMood,
                moodVariance = variance,
                strongCorrelation = strongCorrelation
            )
        }.sortedByDescending { kotlin.math.abs(it.averageMood - 2f) }
    }

    /**
     * Expands each distribution back into a flat list, e.g. {1=2, 3=1} becomes [1, 1, 3]. Element
     * order inside a list does not matter because the next step only counts values; tag order
     * follows topTags.
     */
    private fun buildTagMoodMap(analyticsData: TagAnalyticsData): Map<String, List<Int>> {
        val tagMoodMap = mutableMapOf<String, MutableList<Int>>()
        
        analyticsData.topTags.forEach { tagData ->
            val moods = mutableListOf<Int>()
            tagData.moodDistribution.forEach { (mood, count) ->
                repeat(count) { moods.add(mood) }
            }
            if (moods.isNotEmpty()) {
                tagMoodMap[tagData.tagName] = moods
            }
        }
        
        return tagMoodMap
    }

    private fun calculateTagMoodContext(tagMoodMap: Map<String, List<Int>>): List<TagMoodContext> {
        val contexts = mutableListOf<TagMoodContext>()
        
        tagMoodMap.forEach { (tagName, moods) ->
            val moodGroups = moods.groupingBy { it }.eachCount()
            // The percentage uses the tag's own usage count as the denominator, so a tag's
            // percentages sum to about 100.
            moodGroups.forEach { (mood, count) ->
                val percentage = (count.toFloat() / moods.size) * 100f
                contexts.add(
                    TagMoodContext(
                        tagName = tagName,
                        moodLevel = mood,
                        usageCount = count,
                        moodName = getMoodName(mood),
                        percentage = percentage
                    )
                )
            }
        }
        
        // When counts tie, the lower mood level sorts first; ties on both keys keep the tag map's
        // order because the sort is stable.
        return contexts.sortedWith(compareByDescending<TagMoodContext> { it.usageCount }.thenBy { it.moodLevel })
    }

    /**
     * Population variance divides by n. For example, [1, 3] has mean 2 and squared differences 1
     * and 1, which gives 2 / 2 = 1.0. An empty list returns 0.
     */
    private fun calculateVariance(values: List<Int>): Float {
        if (values.isEmpty()) return 0f
        
        val mean = values.average()

        val sumSquaredDifferences = values.sumOf { value ->
            val difference = value - mean
            difference * difference
        }
        
        return (sumSquaredDifferences / values.size).toFloat()
    }

    /**
     * The list holds 10 colors; the usage chart cycles through them when it has more slices.
     */
    private fun getTagChartColors(): List<Int> {
        return listOf(
            ContextCompat.getColor(context, R.color.win8_green),
            ContextCompat.getColor(context, R.color.android_green),
            ContextCompat.getColor(context, R.color.bg_yellow_dark),
            ContextCompat.getColor(context, R.color.win8_orange),
            ContextCompat.getColor(context, R.color.red),
            ContextCompat.getColor(context, R.color.material_deep_teal_500),
            ContextCompat.getColor(context, R.color.colorAccent),
            ContextCompat.getColor(context, R.color.SlateGray),
            ContextCompat.getColor(context, R.color.Brown),
            ContextCompat.getColor(context, R.color.AliceBlue)
        )
    }

    private fun getTagMoodCorrelationColors(): List<Int> {
        return listOf(
            ContextCompat.getColor(context, R.color.win8_green),
            ContextCompat.getColor(context, R.color.android_green), 
            ContextCompat.getColor(context, R.color.bg_yellow_dark),
            ContextCompat.getColor(context, R.color.win8_orange),
            ContextCompat.getColor(context, R.color.red)
        )
    }

    /**
     * Mood levels 0 to 4 map to fixed colors and any other value falls back to SlateGray, one
     * color per context in list order.
     */
    private fun getMoodContextColors(contexts: List<TagMoodContext>): List<Int> {
        return contexts.map { context ->
            when (context.moodLevel) {
                0 -> ContextCompat.getColor(this.context, R.color.win8_green)
                1 -> ContextCompat.getColor(this.context, R.color.android_green)
                2 -> ContextCompat.getColor(this.context, R.color.bg_yellow_dark)
                3 -> ContextCompat.getColor(this.context, R.color.win8_orange)
                4 -> ContextCompat.getColor(this.context, R.color.red)
                else -> ContextCompat.getColor(this.context, R.color.SlateGray)
            }
        }
    }

    /**
     * Moods 2 and out-of-range values return fixed English text rather than string resources, so
     * only those two labels ignore the app's localization.
     */
    fun getMoodName(mood: Int): String {
        return when (mood) {
            0 -> context.getString(R.string.very_happy)
            1 -> context.getString(R.string.happy)
            2 -> "Neutral"
            3 -> context.getString(R.string.sad)
            4 -> context.getString(R.string.very_sad)
            else -> "Unknown"
        }
    }
}
