/*
 * An ObjectBox entity linking one diary to one tag by their ids, with a creation time. The short
 * constructor passes boxId 0 so the id is assigned on the first put. Equality depends only on the
 * id pair.
 */
package diary.modal

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class DiaryTag(
    @Id
    var boxId: Long = 0,
    var diaryId: Long = 0,
    var tagId: Long = 0,
    var createdAt: Long = System.currentTimeMillis()
) {
    // Constructor for creating new DiaryTag objects
    constructor(
        diaryId: Long,
        tagId: Long
    ) : this(0, diaryId, tagId, System.currentTimeMillis())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DiaryTag
        // The boxId and createdAt are ignored, so two rows for the same diary and tag are equal.
        return diaryId == other.diaryId && tagId == other.tagId
    }

    override fun hashCode(): Int {
        var result = diaryId.hashCode()
        // Multiplying by 31 makes the order matter, so swapping diaryId and tagId usually changes
        // the hash.
        result = 31 * result + tagId.hashCode()
        return result
    }

    override fun toString(): String {
        return "DiaryTag(boxId=$boxId, diaryId=$diaryId, tagId=$tagId, createdAt=$createdAt)"
    }
}
