/*
 * Keeps a diary's tags in two places at once: as Tag entities linked through TagHelper, and as a
 * comma-joined string in the diary's dExtraString1 field. saveTags normalizes the names, rewrites
 * the links and then the string, and clearTags empties both. loadTags and getTagSuggestions read
 * the entity side first, then fall back to or top up from the string field, so diaries that only
 * have the string form still show tags.
 */
package diary.modal

import io.objectbox.Box

/**
 * 标签兼容性辅助类
 * 负责在旧版本（字符串）和新版本（标签实体）之间进行切换
 */
class TagCompatibilityHelper(
    private val mDiaryBox: Box<Diary>,
    private val mTagHelper: TagHelper
) {

    companion object {
        private const val TAG = "TAG.Subs.TagCompatibilityHelper"
        private const val TAG_SEPARATOR = ","
    }

    /**
     * 保存标签（新版本）
     */
    fun saveTags(diaryId: Long, tagNames: List<String>?) {
        // A list holding only blank names is not caught here; it goes on below and ends with no
        // links and an empty string.
        if (tagNames.isNullOrEmpty()) {
            clearTags(diaryId)
            return
        }

        // An unknown diary id leaves everything untouched, because the links are not rewritten
        // either.
        val diary = mDiaryBox.get(diaryId) ?: return

        // 清理和去重标签名
        val cleanTagNames = tagNames
            .filter { it.isNotBlank() }
            .map { it.trim().lowercase() }
            .distinct()

        // 保存到新的标签实体系统
        saveTagsAsEntities(diaryId, cleanTagNames)

        // 同时更新旧字段以保持兼容性
        diary.dExtraString1 = cleanTagNames.joinToString(TAG_SEPARATOR)
        // By this point [" Work ", "work", " "] has become the single name "work", so the field
        // stores "work"; ["a", "b"] would be stored as "a,b".
        mDiaryBox.put(diary)
    }

    /**
     * 加载标签（优先使用新版本）
     */
    fun loadTags(diaryId: Long): List<String> {
        // 首先尝试从新的标签实体系统加载
        val tags = mTagHelper.getTagsForDiary(diaryId)
        // An empty result also comes from links whose tags are all inactive, and in that case the
        // string field is read instead.
        if (tags.isNotEmpty()) {
            return tags.map { it.name }
        }

        // 如果新系统没有数据，从旧字段加载
        val diary = mDiaryBox.get(diaryId)
        // This covers both a missing diary and an empty field.
        if (diary?.dExtraString1.isNullOrBlank()) {
            return emptyList()
        }

        return parseTagsFromLegacyString(diary?.dExtraString1)
    }

    /**
     * 获取标签建议（新版本）
     */
    fun getTagSuggestions(query: String?, limit: Int): List<String> {
        val suggestions = mutableListOf<String>()

        // 首先从新系统获取建议
        val tagSuggestions = mTagHelper.getTagSuggestions(query, limit)
        suggestions.addAll(tagSuggestions.map { it.name })

        // 如果新系统建议不足，从旧系统补充
        if (suggestions.size < limit) {
            // Only the remaining room is requested, but names already present are skipped, so
            // fewer than limit may come back. For example, with limit 5 and 3 entity names, only 2
            // legacy names are asked for, and any repeat among them is lost.
            val legacySuggestions = getLegacyTagSuggestions(query, limit - suggestions.size)
            for (legacySuggestion in legacySuggestions) {
                if (!suggestions.contains(legacySuggestion)) {
                    suggestions.add(legacySuggestion)
                    if (suggestions.size >= limit) break
                }
            }
        }

        return suggestions.take(limit)
    }

    /**
     * 清除标签
     */
    fun clearTags(diaryId: Long) {
        // 清除新系统的标签关联
        mTagHelper.removeAllTagsFromDiary(diaryId)

        // 清除旧字段
        val diary = mDiaryBox.get(diaryId)
        // The entity links are removed even when the diary itself no longer exists.
        if (diary != null) {
            diary.dExtraString1 = ""
            mDiaryBox.put(diary)
        }
    }

    /**
     * 保存标签为实体
     */
    private fun saveTagsAsEntities(diaryId: Long, tagNames: List<String>) {
        // 首先清除现有的标签关联
        mTagHelper.removeAllTagsFromDiary(diaryId)

        // 创建或获取标签并建立关联
        for (tagName in tagNames) {
            // This returns null only for blank names, which saveTags has already filtered out.
            val tag = mTagHelper.createOrGetTag(tagName)
            tag?.let { mTagHelper.associateTagWithDiary(diaryId, it.boxId) }
        }
    }

    /**
     * 从旧字段解析标签
     */
    private fun parseTagsFromLegacyString(legacyTagString: String?): List<String> {
        return if (legacyTagString.isNullOrBlank()) {
            emptyList()
        } else {
            // For example, " a, ,b " splits into " a", " ", "b " and returns ["a", "b"]; the case
            // is left as stored.
            legacyTagString.split(TAG_SEPARATOR)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
    }

    /**
     * 从旧系统获取标签建议
     */
    private fun getLegacyTagSuggestions(query: String?, limit: Int): List<String> {
        val suggestions = mutableListOf<String>()

        // 按出现顺序收集所有日记中的不重复标签
        val allDiaries = mDiaryBox.all
        // Every diary is read on each call, so the cost grows with the number of diaries; the
        // limit only trims the result afterwards.
        for (diary in allDiaries) {
            if (!diary.dExtraString1.isNullOrBlank()) {
                val tags = parseTagsFromLegacyString(diary.dExtraString1)
                for (tag in tags) {
                    if (!suggestions.contains(tag)) {
                        // 过滤查询
                        if (query.isNullOrBlank() || tag.lowercase().contains(query.lowercase())) {
                            suggestions.add(tag)
                        }
                    }
                }
            }
        }

        return suggestions.take(limit)
    }

}
