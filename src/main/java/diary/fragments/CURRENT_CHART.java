/*
 * Selects between the tag-category analytics chart and the mood analytics chart.
 */
package diary.fragments;

public enum CURRENT_CHART {
    TAG_CATEGORY_ANALYTICS,
    MOOD_ANALYTICS
}
