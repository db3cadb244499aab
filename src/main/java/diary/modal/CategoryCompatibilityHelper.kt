package diary.modal

import android.util.Log
import io.objectbox.Box

/**
 * Compatibility helper class that keeps the old API for loading and clearing categories
 * while using the category system internally.
 *
 * - loadCategory(diaryId) -> returns category key
 * - clearCategory(diaryId) -> clears the category for the specified diary
 */
class CategoryCompatibilityHelper(
    private val mDiaryBox: Box<Diary>,
    private val mCategoryHelper: CategoryHelper
) {

    companion object {
        private const val TAG = "TAG.Subs.CategoryCompatibilityHelper"
    }

    /**
     * Loads the category key for a diary, using the category association first
     * and the dExtraString2 field as a fallback.
     *
     * @param diaryId The diary ID to load category for
     * @return Category key or null if no category is found
     */
    @Deprecated(
        message = "Use CategoryHelper.getCategoryForDiary() and category.getLocalizedName(context) instead"
    )
    fun loadCategory(diaryId: Long): String? {
        // Try to get category from CategoryHelper first
        val category = mCategoryHelper.getCategoryForDiary(diaryId)
        // An association row wins over dExtraString2 when both are present and disagree.
        if (category != null) {
            return category.key
        }

        // Fallback: check dExtraString2
        val diary = mDiaryBox.get(diaryId)
        // Blank or whitespace-only dExtraString2 is reported as null, so callers never receive an
        // empty key.
        return if (diary?.dExtraString2.isNullOrBlank()) null else diary?.dExtraString2
    }

    /**
     * Clears the category for a diary.
     *
     * @param diaryId The diary ID to clear category from
     */
    fun clearCategory(diaryId: Long) {
        // Remove category association
        mCategoryHelper.removeCategoryFromDiary(diaryId)

        // Clear dExtraString2
        val diary = mDiaryBox.get(diaryId)
        // For a missing diary only the association row is removed. Nothing is written to the diary
        // box.
        if (diary != null) {
            diary.dExtraString2 = ""
            mDiaryBox.put(diary)
        }

        Log.d(TAG, "Category cleared for diary $diaryId")
    }

}
