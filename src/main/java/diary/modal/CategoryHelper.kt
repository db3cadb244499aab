/*
 * Manages categories and each diary's single category through three ObjectBox boxes: categories,
 * DiaryCategory link rows and diaries. A diary's category can be recorded in two places, a link
 * row and the key in the diary's dExtraString2. associateCategoryWithDiaryByKey writes both, while
 * associateCategoryWithDiary writes only the link. The reads differ in precedence:
 * getCategoryKeyForDiary prefers dExtraString2, and getCategoryForDiary reads only the link.
 */
package diary.modal

import android.content.Context
import io.objectbox.Box
import io.objectbox.query.QueryBuilder

/**
 * Helper class for managing category operations.
 * Provides methods for initializing default categories,
 * associating categories with diaries, and retrieving category information.
 */
class CategoryHelper(
    private val context: Context,
    private val mCategoryBox: Box<Category>,
    private val mDiaryCategoryBox: Box<DiaryCategory>,
    private val diaryBox: Box<Diary>
) {

    companion object {
        private const val TAG = "TAG.Subs.CategoryHelper"
    }


    private fun createDefaultCategory(key: String, color: String, sortOrder: Int) {
        val category = Category(key, color, sortOrder, true)
        mCategoryBox.put(category)
    }

    /**
     * Removing first means this path leaves at most one link row per diary. The categoryId is not
     * checked against the category box.
     */
    fun associateCategoryWithDiary(diaryId: Long, categoryId: Long) {
        // Remove existing category association
        removeCategoryFromDiary(diaryId)

        // Add new category association
        val diaryCategory = DiaryCategory(diaryId, categoryId)
        mDiaryCategoryBox.put(diaryCategory)
    }

    /**
     * If no category matches the key, nothing is written.
     */
    fun associateCategoryWithDiaryByKey(diaryId: Long, categoryKey: String) {
        val category = getCategoryByKey(categoryKey)
        if (category != null) {
            associateCategoryWithDiary(diaryId, category.boxId)

            val diary = diaryBox.get(diaryId)
            if (diary != null) {
                // The key is stored exactly as passed, so " Work " is saved untrimmed even though
                // the lookup trimmed it and matched "work".
                diary.dExtraString2 = categoryKey
                diaryBox.put(diary)
            }
        }
    }

    /**
     * Categories are ordered by sortOrder, with the key breaking ties.
     */
    fun getAllCategories(): List<Category> {
        return mCategoryBox.query()
            .order(Category_.sortOrder)
            .order(Category_.key)
            .build()
            .find()
    }

    fun getCategoryByKey(key: String?): Category? {
        if (key.isNullOrBlank()) return null
        
        // The key is trimmed and compared case-insensitively, so "Work " finds "work".
        val categories = mCategoryBox.query()
            .equal(Category_.key, key.trim(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()
        // When several rows match, the first result is returned.
        return if (categories.isNotEmpty()) categories[0] else null
    }

    fun getCategoryByName(nameOrKey: String?): Category? {
        if (nameOrKey.isNullOrBlank()) return null

        // First try exact key match
        val categoryByKey = getCategoryByKey(nameOrKey.trim())
        if (categoryByKey != null) return categoryByKey

        // Then try localized name match
        val trimmedName = nameOrKey.trim()
        // This is a linear scan over every category. For keys outside the six built-in ones, the
        // localized name is just the capitalized key.
        return getAllCategories().find {
            it.getLocalizedName(context).equals(trimmedName, ignoreCase = true)
        }
    }

    fun getCategoryCount(): Int {
        return mCategoryBox.count().toInt()
    }

    fun getCategoryForDiary(diaryId: Long): Category? {
        val diaryCategories = mDiaryCategoryBox.query()
            .equal(DiaryCategory_.diaryId, diaryId)
            .build()
            .find()

        return if (diaryCategories.isNotEmpty()) {
            // Only the first link row is used. The result is null if that category id no longer
            // exists.
            mCategoryBox.get(diaryCategories[0].categoryId)
        } else {
            null
        }
    }

    fun getCategoryKeyForDiary(diaryId: Long): String? {
        // First check the diary's dExtraString2 field
        val diary = diaryBox.get(diaryId)
        // A non-blank dExtraString2 takes precedence, so a link set through
        // associateCategoryWithDiary alone is hidden by an older value here.
        if (diary?.dExtraString2.isNullOrBlank().not()) {
            return diary?.dExtraString2
        }

        // Then check the DiaryCategory relation
        val category = getCategoryForDiary(diaryId)
        return category?.key
    }

    fun getDefaultCategories(): List<Category> {
        return mCategoryBox.query()
            .equal(Category_.isDefault, true)
            .order(Category_.sortOrder)
            .build()
            .find()
    }

    fun getDefaultCategory(): Category? {
        // Try to get the "personal" category first
        val personalCategory = getCategoryByKey("personal")
        if (personalCategory != null) return personalCategory

        // Otherwise, get the first default category
        return getDefaultCategories().firstOrNull() ?: run {
            // If no default categories exist, initialize them
            initializeDefaultCategories()
            // Seeding runs only when the category box is empty. If the box holds only non-default
            // categories, the seeding step returns early and this yields null.
            getCategoryByKey("personal")
        }
    }

    fun initializeDefaultCategories() {
        // The guard counts all categories, not only default ones.
        if (getCategoryCount() > 0) return // Already initialized
        
        // These six keys match the ones that getLocalizedName translates.
        createDefaultCategory("personal", "#E91E63", 1)
        createDefaultCategory("work", "#FF9800", 2)
        createDefaultCategory("travel", "#2196F3", 3)
        createDefaultCategory("health", "#4CAF50", 4)
        createDefaultCategory("learning", "#9C27B0", 5)
        createDefaultCategory("goals", "#FF5722", 6)
    }

    fun removeCategoryFromDiary(diaryId: Long) {
        val existing = mDiaryCategoryBox.query()
            .equal(DiaryCategory_.diaryId, diaryId)
            .build()
            .find()
        
        if (existing.isNotEmpty()) {
            // Every link row for the diary is deleted in one call. Nothing happens if there are
            // none.
            mDiaryCategoryBox.remove(existing)
        }
    }

}
