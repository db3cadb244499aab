package diary.modal

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * Represents the category assignment for a diary.
 * Since each diary can only have one category, this entity stores the relationship
 * between a diary and its assigned category.
 */
@Entity
data class DiaryCategory(
    @Id
    var boxId: Long = 0,
    var diaryId: Long = 0,
    var categoryId: Long = 0,
    var assignedAt: Long = System.currentTimeMillis()
) {
    // Constructor for creating new DiaryCategory objects
    constructor(
        diaryId: Long,
        categoryId: Long
    ) : this(0, diaryId, categoryId, System.currentTimeMillis())

    /**
     * Equality ignores boxId and assignedAt. Two stored rows for the same diary and category
     * compare equal and collapse in a set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DiaryCategory
        return diaryId == other.diaryId && categoryId == other.categoryId
    }

    override fun hashCode(): Int {
        var result = diaryId.hashCode()
        // This combines both ids with the usual 31 multiplier, so swapping diaryId and categoryId
        // gives a different hash.
        result = 31 * result + categoryId.hashCode()
        return result
    }

    override fun toString(): String {
        return "DiaryCategory(boxId=$boxId, diaryId=$diaryId, categoryId=$categoryId, " +
                "assignedAt=$assignedAt)"
    }
}
