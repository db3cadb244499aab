/*
 * Manages tag entities and their diary links, which are stored as DiaryTag rows pairing a diary id
 * with a tag id. createOrGetTag and associateTagWithDiary build the links and raise the tag's
 * usageCount. removeAllTagsFromDiary lowers that count and deletes the rows, so the count follows
 * how many links each tag has. Reads skip tags whose isActive is false, and the suggestion and
 * listing queries put the most used tags first.
 */
package diary.modal

import io.objectbox.Box
import io.objectbox.query.QueryBuilder

class TagHelper(
    private val mTagBox: Box<Tag>,
    private val mDiaryTagBox: Box<DiaryTag>
) {
    companion object {
        private const val TAG = "TAG.Subs.TagHelper"
    }

    /**
     * 创建或获取标签
     */
    fun createOrGetTag(tagName: String?): Tag? {
        if (tagName.isNullOrBlank()) {
            return null
        }

        // Names are stored trimmed and lowercased, so "  Work" and "work" resolve to the same tag.
        val trimmedName = tagName.trim().lowercase()

        // 先查找是否存在
        val existingTags = mTagBox.query()
            .equal(Tag_.name, trimmedName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
            .build()
            .find()

        // If several stored tags share the name, only the first match is used.
        if (existingTags.isNotEmpty()) {
            val tag = existingTags[0]
            // a deleted (inactive) tag that is used again comes back
            if (!tag.isActive) {
                tag.isActive = true
                mTagBox.put(tag)
            }
            return tag
        }

        // 创建新标签
        val newTag = Tag(trimmedName)
        // Putting an entity whose id is 0 makes ObjectBox assign boxId, which callers then use to
        // link the tag.
        mTagBox.put(newTag)
        return newTag
    }

    /**
     * 为日记添加标签关联
     */
    fun associateTagWithDiary(diaryId: Long, tagId: Long) {
        // 检查是否已经关联
        val existingAssociation = mDiaryTagBox.query()
            .equal(DiaryTag_.diaryId, diaryId)
            .and()
            .equal(DiaryTag_.tagId, tagId)
            .build()
            .count()

        // A repeat call for the same pair adds no row and leaves the count unchanged.
        if (existingAssociation == 0L) {
            val diaryTag = DiaryTag(diaryId, tagId)
            mDiaryTagBox.put(diaryTag)

            // 更新标签使用计数
            val tag = mTagBox.get(tagId)
            // If the tag id is missing, the link row is still written but no count changes.
            tag?.let {
                it.incrementUsageCount()
                mTagBox.put(it)
            }
        }
    }

    /**
     * 获取日记的所有标签
     */
    fun getTagsForDiary(diaryId: Long): List<Tag> {
        val diaryTagAssociations = mDiaryTagBox.query()
            .equal(DiaryTag_.diaryId, diaryId)
            .build()
            .find()

        val tags = mutableListOf<Tag>()
        for (association in diaryTagAssociations) {
            val tag = mTagBox.get(association.tagId)
            // Links to missing or inactive tags stay in the store but are left out of the result.
            if (tag != null && tag.isActive) {
                tags.add(tag)
            }
        }

        return tags
    }

    /**
     * 获取标签建议（按使用频率排序）
     */
    fun getTagSuggestions(query: String?, limit: Int): List<Tag> {
        // A blank query returns the most used active tags; find(0, limit) caps the result at limit
        // rows starting from the first.
        return if (query.isNullOrBlank()) {
            // 按使用频率获取热门标签
            mTagBox.query()
                .equal(Tag_.isActive, true)
                .orderDesc(Tag_.usageCount)
                .build()
                .find(0, limit.toLong())
        } else {
            // 根据查询字符串进行模糊搜索
            val lowerQuery = query.trim().lowercase()
            // This is a substring match on the name: query " WO " becomes "wo" and matches both
            // "work" and "homework".
            mTagBox.query()
                .equal(Tag_.isActive, true)
                .contains(Tag_.name, lowerQuery, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .orderDesc(Tag_.usageCount)
                .build()
                .find(0, limit.toLong())
        }
    }

    /**
     * 从日记中移除所有标签关联
     */
    fun removeAllTagsFromDiary(diaryId: Long) {
        val diaryTagAssociations = mDiaryTagBox.query()
            .equal(DiaryTag_.diaryId, diaryId)
            .build()
            .find()

        // 更新每个标签的使用计数
        for (association in diaryTagAssociations) {
            // Counts drop for inactive tags too; a missing tag is skipped, but its link row is
            // still removed below.
            val tag = mTagBox.get(association.tagId)
            tag?.let {
                it.decrementUsageCount()
                mTagBox.put(it)
            }
        }

        // 删除所有关联
        mDiaryTagBox.remove(diaryTagAssociations)
    }

    /**
     * 获取所有活跃的标签
     */
    fun getAllActiveTags(): List<Tag> {
        return mTagBox.query()
            .equal(Tag_.isActive, true)
            .orderDesc(Tag_.usageCount)
            .build()
            .find()
    }

    /**
     * 获取标签总数
     */
    fun getTagCount(): Int {
        // Only active tags are counted, and the Long result is narrowed to Int.
        return mTagBox.query()
            .equal(Tag_.isActive, true)
            .build()
            .count()
            .toInt()
    }
}
