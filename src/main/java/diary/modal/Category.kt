/*
 * An ObjectBox entity for one diary category, identified by a string key and carrying a display
 * colour, a sort position, a default flag and a creation time. The short constructor passes boxId
 * 0, so ObjectBox assigns the id on the first put. The display name comes from string resources
 * for six built-in keys. Equality and hashing depend on the key alone.
 */
package diary.modal

import android.content.Context
import diary.R
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
data class Category(
    @Id
    var boxId: Long = 0,
    var key: String = "", // e.g., "personal", "work", "travel"
    var color: String = "#4CAF50",
    var sortOrder: Int = 0,
    var isDefault: Boolean = true,
    var createdAt: Long = System.currentTimeMillis()
) {
    // Constructor for creating new Category objects
    constructor(
        key: String,
        color: String,
        sortOrder: Int,
        isDefault: Boolean
    ) : this(0, key, color, sortOrder, isDefault, System.currentTimeMillis())

    // Helper method to get localized name based on the key
    fun getLocalizedName(context: Context): String {
        // Six keys map to string resources. Any other key falls back to itself with the first
        // letter capitalized, so "hobby" shows as "Hobby".
        return when (key) {
            "health" -> context.getString(R.string.category_health)
            "travel" -> context.getString(R.string.category_travel)
            "work" -> context.getString(R.string.category_work)
            "goals" -> context.getString(R.string.category_goals)
            "personal" -> context.getString(R.string.category_personal)
            "learning" -> context.getString(R.string.category_learning)
            else -> key.capitalize() // fallback to capitalized key
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Category
        // Only the key is compared, so an unsaved copy (boxId 0) equals the stored row with the
        // same key. The comparison is case-sensitive, unlike CategoryHelper.getCategoryByKey.
        return key == other.key
    }

    override fun hashCode(): Int {
        // Hashing only the key keeps hashCode consistent with equals.
        return key.hashCode()
    }

    override fun toString(): String {
        return "Category(boxId=$boxId, key='$key', color='$color', sortOrder=$sortOrder, " +
                "isDefault=$isDefault, createdAt=$createdAt)"
    }
}
