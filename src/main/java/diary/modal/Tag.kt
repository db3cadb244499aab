/*
 * Stores one tag as an ObjectBox entity: its name, display color, how many diary links use it, its
 * creation time and an active flag. Equality and hashing use only the name, so two tags with the
 * same name but different ids count as equal.
 */
package diary.modal

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Tag(
    @Id var boxId: Long = 0,
    var name: String = "",
    var color: String = "#2196F3",
    var usageCount: Int = 0,
    var createdAt: Long = System.currentTimeMillis(),
    var isActive: Boolean = true
) {
    constructor(name: String) : this(
        name = name,
        usageCount = 0,
        createdAt = System.currentTimeMillis(),
        isActive = true
    )

    constructor(name: String, color: String) : this(
        name = name,
        color = color,
        usageCount = 0,
        createdAt = System.currentTimeMillis(),
        isActive = true
    )

    fun incrementUsageCount() {
        usageCount++
    }

    fun decrementUsageCount() {
        // The count never drops below zero, so removing more links than were added leaves it at 0.
        if (usageCount > 0) {
            usageCount--
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Tag
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "Tag(boxId=$boxId, name='$name', color='$color', usageCount=$usageCount, createdAt=$createdAt, isActive=$isActive)"
    }
}
