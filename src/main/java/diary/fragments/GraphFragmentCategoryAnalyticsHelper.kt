/*
 * Computes category usage and mood statistics from ObjectBox diary entries for a chosen date range
 * and renders them as a pie chart. getCategoryAnalyticsData loads the entries in the range,
 * resolves each entry's stored category name, and groups mood values by category box id. It then
 * builds per-category usage and correlation records. setupCategoryDistributionPieChart takes that
 * result and draws it, so callers must get the analytics data first and then pass it to the chart
 * method. Failures in loading or drawing are logged and produce empty data or a hidden chart.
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
import com.github.mikephil.charting.formatter.PercentFormatter

import diary.R
import diary.modal.Category
import diary.modal.CategoryHelper
import diary.modal.Diary
import diary.modal.DiaryCategory
import diary.modal.Diary_
import diary.plus.plus.MyApp

import io.objectbox.Box
import io.objectbox.BoxStore

import org.joda.time.DurationFieldType
import org.joda.time.LocalDate

    class GraphFragmentCategoryAnalyticsHelper(private val context: Context) {

        /**
         * The application context must be a MyApp, or the cast throws when the helper is
         * constructed; all three boxes share this store.
         */
        private val boxStore: BoxStore = (context.applicationContext as MyApp).boxStore
        private val diaryBox: Box<Diary> = boxStore.boxFor(Diary::class.java)
        private val categoryBox: Box<Category> = boxStore.boxFor(Category::class.java)
        private val diaryCategoryBox: Box<DiaryCategory> = boxStore.boxFor(DiaryCategory::class.java)

        // Category helper
        private val categoryHelper = CategoryHelper(context, categoryBox, diaryCategoryBox, diaryBox)

        companion object {
            private const val TAG = "GraphFragmentCategoryAnalyticsHelper"
            // Each list in the category-to-moods map gets its first mood when it is created, so
            // with this value of 1 the usage filter keeps every category that appeared.
            private const val MIN_CATEGORY_USAGE_FOR_CHART = 1 // Minimum entries needed to show in chart
        }

        /**
         * One pie slice's worth of data; percentage is this category's share of categorized
         * entries, not of all entries.
         */
        data class CategoryUsageData(
            val categoryName: String,
            val categoryColor: String,
            val usageCount: Int,
            val averageMood: Float,
            val moodDistribution: Map<Int, Int>, // mood level -> count
            val percentage: Float
        )

        /**
         * moodTrend is derived only from averageMood, using the thresholds in
         * calculateCategoryMoodCorrelations.
         */
        data class CategoryMoodCorrelation(
            val categoryName: String,
            val averageMood: Float,
            val moodVariance: Float,
            val dominantMood: Int,
            val moodTrend: String // "positive", "negative", "neutral"
        )

        /**
         * The all-zero instance with empty lists is what callers receive for an empty range or any
         * failure.
         */
        data class CategoryAnalyticsData(
            val totalCategorizedEntries: Int,
            val totalUncategorizedEntries: Int,
            val categoryUsageData: List<CategoryUsageData>,
            val categoryMoodCorrelations: List<CategoryMoodCorrelation>
        )

        /**
         * Get category analytics data for the date range with the given ordinal
         */
        fun getCategoryAnalyticsData(dateRangeOrdinal: Int): CategoryAnalyticsData {
            /**
             * The ordinal is resolved before the try block, so an ordinal outside the enum's range
             * throws to the caller instead of yielding empty data.
             */
            return getCategoryAnalyticsDataInternal(CURRENT_RANGE.values()[dateRangeOrdinal])
        }

        /**
         * Get comprehensive category analytics data from ObjectBox
         */
        private fun getCategoryAnalyticsDataInternal(dateRange: CURRENT_RANGE): CategoryAnalyticsData {
            Log.d(TAG, "Getting category analytics data for range: $dateRange")

            return try {
                // Returns an empty list on a query failure, which then takes the early empty
                // return below.
                val diaries = getDiariesForDateRange(dateRange)

                if (diaries.isEmpty()) {
                    return CategoryAnalyticsData(0, 0, emptyList(), emptyList())
                }

                // Get all categories from CategoryHelper
                val allCategories = categoryHelper.getAllCategories()
                // Keyed by boxId so the grouped mood lists can be mapped back to Category objects;
                // a category found by name but missing here is dropped from both result lists.
                val categoryMap = allCategories.associateBy { it.boxId }

                var categorizedCount = 0
                var uncategorizedCount = 0
                // Category boxId to the raw mood values of its entries, in diary order.
                val categoryDataMap = mutableMapOf<Long, MutableList<Int>>()

                // Process each diary entry
                for (diary in diaries) {
                    // The category name is stored in this extra string; null and blank values both
                    // count as uncategorized.
                    val categoryName = diary.getdExtraString2()?.takeIf { it.isNotBlank() }

                    if (categoryName != null) {
                        // The name is trimmed for lookup, but the warning below logs it untrimmed.
                        val category = categoryHelper.getCategoryByName(categoryName.trim())
                        if (category != null) {
                            // Add mood data for this category
                            categoryDataMap.getOrPut(category.boxId) { mutableListOf() }
                                .add(diary.getdMood())
                            categorizedCount++
                        } else {
                            Log.w(TAG, "Unknown category '$categoryName' in diary ${diary.boxid}")
                            // An entry whose name matches no category is counted with the
                            // uncategorized entries, so it appears in the pie's uncategorized
                            // slice.
                            uncategorizedCount++
                        }
                    } else {
                        uncategorizedCount++
                    }
                }

                // Calculate category usage data
                val categoryUsageData = categoryDataMap
                    .filter { it.value.size >= MIN_CATEGORY_USAGE_FOR_CHART }
                    .mapNotNull { (categoryId, moodList) ->
                        val category = categoryMap[categoryId]
                        category?.let {
                            // Example: moods [1, 2, 2, 4] give an average of 2.25 and a
                            // distribution of {1=1, 2=2, 4=1}.
                            val averageMood = moodList.average().toFloat()
                            val moodDistribution = moodList.groupingBy { it }.eachCount()
                            // categorizedCount is at least the size of this list, so it is never
                            // zero here; for example, 3 of 12 categorized entries gives 25.0.
                            val percentage = (moodList.size.toFloat() / categorizedCount) * 100f

                            // The localized name is used for display, so two categories that
                            // localize to the same text would produce slices with the same label.
                            CategoryUsageData(
                                categoryName = category.getLocalizedName(context),
                                categoryColor = category.color,
                                usageCount = moodList.size,
                                averageMood = averageMood,
                                moodDistribution = moodDistribution,
                                percentage = percentage
                            )
                        }
                    }
                    .sortedByDescending { it.usageCount }

                // Calculate category-mood correlations
                val categoryMoodCorrelations = calculateCategoryMoodCorrelations(categoryDataMap, categoryMap)

                CategoryAnalyticsData(
                    totalCategorizedEntries = categorizedCount,
                    totalUncategorizedEntries = uncategorizedCount,
                    categoryUsageData = categoryUsageData,
                    categoryMoodCorrelations = categoryMoodCorrelations
                )

            } catch (e: Exception) {
                Log.e(TAG, "Error getting category analytics data", e)
                CategoryAnalyticsData(0, 0, emptyList(), emptyList())
            }
        }

        /**
         * Calculate mood correlations by category
         */
        private fun calculateCategoryMoodCorrelations(
            categoryDataMap: Map<Long, List<Int>>,
            categoryMap: Map<Long, Category>
        ): List<CategoryMoodCorrelation> {

            // Unlike the usage data, this list is not filtered by MIN_CATEGORY_USAGE_FOR_CHART.
            return categoryDataMap.mapNotNull { (categoryId, moodList) ->
                val category = categoryMap[categoryId]
                if (category != null && moodList.isNotEmpty()) {
                    val averageMood = moodList.average().toFloat()
                    val variance = calculateVariance(moodList)
                    // On a tie, maxByOrNull keeps the first mood reaching the top count, in the
                    // order eachCount groups them by first appearance; the fallback of 2 applies
                    // only to an empty list, which the guard above excludes.
                    val dominantMood = moodList.groupingBy { it }.eachCount()
                        .maxByOrNull { it.value }?.key ?: 2

                    // Lower averages are labeled positive. For example, 1.2 gives "positive", 2.0
                    // gives "neutral", and 2.8 gives "negative". Exactly 1.5 and 2.5 fall into
                    // "neutral".
                    val moodTrend = when {
                        averageMood < 1.5f -> "positive"
                        averageMood > 2.5f -> "negative"
                        else -> "neutral"
                    }

                    CategoryMoodCorrelation(
                        categoryName = category.getLocalizedName(context),
                        averageMood = averageMood,
                        moodVariance = variance,
                        dominantMood = dominantMood,
                        moodTrend = moodTrend
                    )
                } else null
            }.sortedBy { it.averageMood }
        }

        /**
         * Calculate mood variance
         */
        private fun calculateVariance(moodList: List<Int>): Float {
            if (moodList.isEmpty()) return 0f

            val mean = moodList.average()
            // Population variance, dividing by n. For example, moods [1, 3] have a mean of 2,
            // squared deviations of 1 and 1, and a variance of 2 / 2 = 1.
            val variance = moodList.sumOf { (it - mean) * (it - mean) } / moodList.size

            return variance.toFloat()
        }

        /**
         * Setup category distribution pie chart
         */
        fun setupCategoryDistributionPieChart(pieChart: PieChart, analyticsData: CategoryAnalyticsData) {
            try {
                if (analyticsData.categoryUsageData.isEmpty()) {
                    // Visibility changes are posted so that they run on the view's UI thread,
                    // whatever thread calls this method.
                    pieChart.post {
                        pieChart.visibility = View.GONE
                    }
                    return
                }

                val pieEntries = mutableListOf<PieEntry>()
                val colors = mutableListOf<Int>()

                // Add categorized entries
                for (usage in analyticsData.categoryUsageData) {
                    pieEntries.add(PieEntry(usage.usageCount.toFloat(), usage.categoryName))
                    // parseColor throws for a malformed color string; the outer catch then hides
                    // the chart.
                    colors.add(Color.parseColor(usage.categoryColor))
                }

                // Add uncategorized entries if any exist
                if (analyticsData.totalUncategorizedEntries > 0) {
                    pieEntries.add(PieEntry(
                        analyticsData.totalUncategorizedEntries.toFloat(),
                        context.getString(R.string.uncategorized)
                    ))
                    // The uncategorized slice is appended last, after the usage entries, which are
                    // already in descending order.
                    colors.add(ContextCompat.getColor(context, R.color.SlateGray))
                }

                if (pieEntries.isEmpty()) {
                    pieChart.post {
                        pieChart.visibility = View.GONE
                    }
                    return
                }

                // Configure the chart in a runnable posted to the chart's view
                pieChart.post {
                    try {
                        val dataSet = PieDataSet(pieEntries, context.getString(R.string.category_distribution))
                        // The colors list is assigned in slice order, so each slice gets the color
                        // added alongside its entry.
                        dataSet.colors = colors
                        dataSet.valueTextColor = Color.WHITE
                        dataSet.valueTextSize = 12f
                        dataSet.sliceSpace = 2f
                        dataSet.selectionShift = 5f

                        val pieData = PieData(dataSet)
                        // Together with setUsePercentValues below, slice labels show each slice's
                        // share of the chart total, including the uncategorized slice, rather than
                        // the raw counts.
                        pieData.setValueFormatter(PercentFormatter(pieChart))

                        pieChart.data = pieData
                        pieChart.description.isEnabled = false
                        pieChart.isDrawHoleEnabled = true
                        pieChart.holeRadius = 35f
                        pieChart.transparentCircleRadius = 40f
                        // A transparent hole shows the chart's background behind the center text.
                        pieChart.setHoleColor(Color.TRANSPARENT)
                        pieChart.setUsePercentValues(true)

                        // Configure legend
                        pieChart.legend.apply {
                            isEnabled = true
                            textColor = Color.WHITE
                            orientation = Legend.LegendOrientation.VERTICAL
                            verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                            horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                            setDrawInside(false)
                            textSize = 11f
                        }

                        // Set center text
                        pieChart.centerText = context.getString(R.string.total_category_entries,
                            analyticsData.totalCategorizedEntries + analyticsData.totalUncategorizedEntries)
                        pieChart.setCenterTextColor(Color.WHITE)
                        pieChart.setCenterTextSize(14f)

                        // Ensure visibility
                        pieChart.visibility = View.VISIBLE

                        // Redraw and animate
                        pieChart.invalidate()
                        // animateY also triggers drawing, so the chart appears animated over 1200
                        // ms after the invalidate.
                        pieChart.animateY(1200)

                        Log.d(TAG, "Category distribution pie chart setup completed with ${pieEntries.size} entries")

                    } catch (e: Exception) {
                        Log.e(TAG, "Error setting up category distribution pie chart on UI thread", e)
                        // This already runs on the UI thread, so visibility is set directly
                        // instead of being posted.
                        pieChart.visibility = View.GONE
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Error setting up category distribution pie chart", e)
                pieChart.post {
                    pieChart.visibility = View.GONE
                }
            }
        }

        /**
         * Every branch queries dDate with an inclusive between() on epoch milliseconds. Each bound
         * is the instant that LocalDate.toDate() gives for the start of its day in the default
         * time zone. Results are newest first, and the query is closed by use() after find().
         */
        private fun getDiariesForDateRange(dateRange: CURRENT_RANGE): List<Diary> {
            return try {
                when (dateRange) {
                    CURRENT_RANGE.THIS_MONTH_SO_FAR -> {
                        val now = LocalDate()
                        // The range runs from the first of the current month to today.
                        val startOfMonth = now.withDayOfMonth(1)
                        diaryBox.query()
                            .between(Diary_.dDate, startOfMonth.toDate().time, now.toDate().time)
                            .orderDesc(Diary_.dDate)
                            .build()
                            .use { it.find() }
                    }
                    CURRENT_RANGE.LAST_MONTH -> {
                        val lastMonth = LocalDate().minusMonths(1)
                        val startOfLastMonth = lastMonth.withDayOfMonth(1)
                        // withMaximumValue gives the real last day of that month, such as 28 or 29
                        // for February.
                        val endOfLastMonth = lastMonth.dayOfMonth().withMaximumValue()
                        diaryBox.query()
                            .between(Diary_.dDate, startOfLastMonth.toDate().time, endOfLastMonth.toDate().time)
                            .orderDesc(Diary_.dDate)
                            .build()
                            .use { it.find() }
                    }
                    CURRENT_RANGE.THIS_YEAR_SO_FAR -> {
                        val now = LocalDate()
                        // The range runs from January 1 of the current year to today.
                        val startOfYear = now.withDayOfYear(1)
                        diaryBox.query()
                            .between(Diary_.dDate, startOfYear.toDate().time, now.toDate().time)
                            .orderDesc(Diary_.dDate)
                            .build()
                            .use { it.find() }
                    }
                    CURRENT_RANGE.LAST_YEAR -> {
                        val lastYear = LocalDate().minusYears(1)
                        val startOfLastYear = lastYear.withDayOfYear(1)
                        // The range ends on the last day of the previous year, December 31.
                        val endOfLastYear = lastYear.dayOfYear().withMaximumValue()
                        diaryBox.query()
                            .between(Diary_.dDate, startOfLastYear.toDate().time, endOfLastYear.toDate().time)
                            .orderDesc(Diary_.dDate)
                            .build()
                            .use { it.find() }
                    }
                    CURRENT_RANGE.LAST_7_DAYS -> {
                        val now = LocalDate()
                        // Subtracting 6 days makes the span seven days including today; for
                        // example, if today is the 10th, the range starts on the 4th.
                        val sevenDaysAgo = now.withFieldAdded(DurationFieldType.days(), -6)
                        diaryBox.query()
                            .between(Diary_.dDate, sevenDaysAgo.toDate().time, now.toDate().time)
                            .orderDesc(Diary_.dDate)
                            .build()
                            .use { it.find() }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting diaries for date range $dateRange", e)
                emptyList()
            }
        }
    }
