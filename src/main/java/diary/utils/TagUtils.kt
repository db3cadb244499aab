/*
 * Turns free-form diary tag input into lists of normalized, deduplicated tags, checks them against
 * length and character rules, and renders tags back to text. Every parsing, validation, suggestion
 * and similarity path runs input through normalizeTag first, so they all compare the same
 * lowercase form. Parsing and validation both cap results at MAX_TAGS_PER_DIARY. ValidationResult
 * carries the outcome of validateTags. The object holds no mutable state, so calls may come in any
 * order.
 */
package diary.utils

import java.util.regex.Pattern

/**
 * Utility class for handling tag validation, parsing, formatting, and related operations.
 */
object TagUtils {
    
    // Constants
    private const val MAX_TAGS_PER_DIARY = 20
    private const val MIN_TAG_LENGTH = 1
    private const val MAX_TAG_LENGTH = 50
    private const val TAG_SEPARATOR_COMMA = ","
    private const val TAG_SEPARATOR_SEMICOLON = ";"
    private const val TAG_SEPARATOR_SPACE = " "
    private const val TAG_PREFIX_HASH = "#"
    
    // Regex patterns
    private val VALID_TAG_PATTERN = Pattern.compile("^[a-zA-Z0-9\\s\\-_]+$")
    private val WHITESPACE_PATTERN = Pattern.compile("\\s+")
    private val SPECIAL_CHARS_PATTERN = Pattern.compile("[^a-zA-Z0-9\\s\\-_]")
    
    /**
     * Validates if a tag string is valid
     */
    fun isValidTagName(tagName: String?): Boolean {
        if (tagName.isNullOrBlank()) return false
        
        val trimmed = tagName.trim()
        return trimmed.length in MIN_TAG_LENGTH..MAX_TAG_LENGTH &&
               VALID_TAG_PATTERN.matcher(trimmed).matches()
    }
    
    /**
     * Normalizes a tag string (trim, lowercase, remove special chars)
     */
    fun normalizeTag(tag: String?): String {
        if (tag.isNullOrBlank()) return ""
        
        // Lowercasing happens before characters are removed, so non-ASCII letters are dropped
        // rather than kept. For example, "  Work!! Plan " becomes "work!! plan" and then "work
        // plan".
        return tag.trim()
            .lowercase()
            .replace(WHITESPACE_PATTERN.toRegex(), " ") // Normalize whitespace
            .replace(SPECIAL_CHARS_PATTERN.toRegex(), "") // Remove special chars
            .trim()
    }
    
    /**
     * Parses tags from comma-, semicolon- or space-separated input
     */
    fun parseTagsFromInput(input: String?): List<String> {
        if (input.isNullOrBlank()) return emptyList()
        
        val tags = mutableListOf<String>()
        
        // Pick the separator yielding the most parts without exceeding the limit
        val separators = listOf(TAG_SEPARATOR_COMMA, TAG_SEPARATOR_SEMICOLON, TAG_SEPARATOR_SPACE)
        var bestSeparator: String? = null
        var maxTags = 0
        
        for (separator in separators) {
            val parts = input.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size > maxTags && parts.size <= MAX_TAGS_PER_DIARY) {
                maxTags = parts.size
                bestSeparator = separator
            }
        }
        
        // This is null only when every separator produced more than 20 parts. In that case the
        // input is split on commas and the result is cut to 20 after dedup.
        val separator = bestSeparator ?: TAG_SEPARATOR_COMMA
        
        input.split(separator).map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
            val normalized = normalizeTag(part)
            if (normalized.isNotEmpty()) {
                tags.add(normalized)
            }
        }
        
        return tags.distinct().take(MAX_TAGS_PER_DIARY)
    }
    
    /**
     * Parses hashtag-style input (e.g., "#work #meeting #important")
     */
    fun parseHashtagInput(input: String?): List<String> {
        if (input.isNullOrBlank()) return emptyList()
        
        // One leading "#" is stripped, and normalizeTag removes any further ones. So "#Work
        // #meeting! hi ##a" yields [work, meeting, a], and "hi" is skipped because it has no
        // prefix.
        val parts = input.split(WHITESPACE_PATTERN.toRegex())
        
        val tags = mutableListOf<String>()
        
        for (part in parts) {
            if (part.startsWith(TAG_PREFIX_HASH) && part.length > 1) {
                val tag = part.substring(1) // Remove #
                val normalized = normalizeTag(tag)
                if (normalized.isNotEmpty()) {
                    tags.add(normalized)
                }
            }
        }
        
        return tags.distinct().take(MAX_TAGS_PER_DIARY)
    }
    
    /**
     * Validates a list of tags and returns valid tags with details about invalid ones
     */
    fun validateTags(tags: List<String>): ValidationResult {
        val validTags = mutableListOf<String>()
        val invalidTags = mutableListOf<String>()
        val duplicateTags = mutableListOf<String>()
        val seenTags = mutableSetOf<String>()
        
        tags.forEach { tag ->
            val normalized = normalizeTag(tag)
            
            // Branch order matters. Blank results count as invalid before the duplicate check, and
            // only tags that passed validation enter seenTags. The last branch is reached only
            // when the normalized tag is longer than 50 characters: normalizing already leaves
            // only allowed characters and a non-blank string, so the pattern always matches.
            when {
                normalized.isBlank() -> {
                    invalidTags.add(tag)
                }
                normalized in seenTags -> {
                    // The caller's original spelling is recorded, not the normalized form, so
                    // "Work" after "work" is listed as "Work".
                    duplicateTags.add(tag)
                }
                isValidTagName(normalized) -> {
                    validTags.add(normalized)
                    seenTags.add(normalized)
                }
                else -> {
                    invalidTags.add(tag)
                }
            }
        }
        
        // originalCount counts every input entry, including invalid ones and duplicates, while
        // finalCount counts only the kept valid tags after the cap.
        val exceedsLimit = validTags.size > MAX_TAGS_PER_DIARY
        val finalValidTags = if (exceedsLimit) {
            validTags.take(MAX_TAGS_PER_DIARY)
        } else {
            validTags
        }
        
        return ValidationResult(
            validTags = finalValidTags,
            invalidTags = invalidTags,
            duplicates = duplicateTags,
            exceedsLimit = exceedsLimit,
            originalCount = tags.size,
            finalCount = finalValidTags.size
        )
    }
    
    /**
     * Formats a tag for display (normalized form)
     */
    fun formatTag(tag: String): String {
        return normalizeTag(tag)
    }
    
    /**
     * Formats a list of tags for display as hashtags
     */
    fun formatTagsAsHashtags(tags: List<String>): String {
        return tags.joinToString(" ") { "$TAG_PREFIX_HASH$it" }
    }
    
    /**
     * Formats tags for display in comma-separated format
     */
    fun formatTagsForDisplay(tags: List<String>): String {
        return tags.joinToString(", ")
    }
    
    /**
     * Generates tag suggestions based on input and existing tags
     */
    fun generateSuggestions(
        input: String?,
        existingTags: List<String>,
        maxSuggestions: Int = 10
    ): List<String> {
        // existingTags is compared exactly as given and is never normalized, so matching assumes
        // those tags are already in normalized form.
        if (input.isNullOrBlank()) {
            return existingTags.take(maxSuggestions)
        }
        
        val normalized = normalizeTag(input)
        val suggestions = mutableListOf<String>()
        
        // Exact prefix matches first
        for (tag in existingTags) {
            if (tag != normalized && tag.startsWith(normalized)) {
                suggestions.add(tag)
            }
        }
        
        // Contains matches
        if (suggestions.size < maxSuggestions) {
            for (tag in existingTags) {
                if (tag != normalized && tag !in suggestions && tag.contains(normalized)) {
                    suggestions.add(tag)
                    if (suggestions.size >= maxSuggestions) break
                }
            }
        }
        
        return suggestions.take(maxSuggestions)
    }
    
    /**
     * Calculates similarity between two tags (useful for finding similar tags)
     */
    fun calculateTagSimilarity(tag1: String, tag2: String): Double {
        val norm1 = normalizeTag(tag1)
        val norm2 = normalizeTag(tag2)
        
        if (norm1 == norm2) return 1.0
        if (norm1.isEmpty() || norm2.isEmpty()) return 0.0
        
        // Simple character-based similarity
        val longer = if (norm1.length > norm2.length) norm1 else norm2
        val shorter = if (norm1.length > norm2.length) norm2 else norm1
        
        if (longer.isEmpty()) return 0.0
        
        var matches = 0
        for (char in shorter) {
            if (longer.contains(char)) {
                matches++
            }
        }
        
        return matches.toDouble() / longer.length
    }
    
    /**
     * Returns the maximum number of tags per diary
     */
    fun getMaxTagsLimit(): Int = MAX_TAGS_PER_DIARY
    
    /**
     * Returns the minimum and maximum tag length
     */
    fun getTagLengthLimits(): Pair<Int, Int> = Pair(MIN_TAG_LENGTH, MAX_TAG_LENGTH)
    
    /**
     * Checks if input contains tag-like patterns
     */
    fun containsTagPatterns(input: String?): Boolean {
        // A plain space does not count as a tag pattern, even though parseTagsFromInput accepts
        // space as a separator.
        return !input.isNullOrBlank() && (
            input.contains(TAG_PREFIX_HASH) ||
            input.contains(TAG_SEPARATOR_COMMA) ||
            input.contains(TAG_SEPARATOR_SEMICOLON)
        )
    }
    
    /**
     * Extracts potential tags from free text (for auto-suggestion)
     */
    fun extractPotentialTags(content: String?): List<String> {
        if (content.isNullOrBlank()) return emptyList()
        
        val potentialTags = mutableListOf<String>()
        
        // Extract hashtags
        potentialTags.addAll(parseHashtagInput(content))
        
        // Extract words that might be tags (simple heuristic)
        val words = content.split(WHITESPACE_PATTERN.toRegex())
            .map { it.trim().lowercase() }
            .filter { word -> word.length >= 3 }
        
        // Count word frequencies
        val wordCounts = words.groupingBy { it }.eachCount()
        // Only words that occur at least twice qualify, and at most five of them are taken.
        // Hashtags were added first, so they fill the 10-slot cap ahead of these words.
        val frequentWords = wordCounts.filter { it.value > 1 }.keys.take(5)
        
        frequentWords.forEach { word ->
            val normalized = normalizeTag(word)
            if (isValidTagName(normalized) && normalized !in potentialTags) {
                potentialTags.add(normalized)
            }
        }
        
        return potentialTags.take(10) // Limit suggestions
    }
    
    /**
     * Gets the number of tags as text
     */
    fun getTagCountText(count: Int): String {
        // Negative counts fall through to the plural branch, for example "-1 tags".
        return when {
            count == 0 -> "No tags"
            count == 1 -> "1 tag"
            else -> "$count tags"
        }
    }
    
    /**
     * Returns the supported tag separators
     */
    fun getSupportedSeparators(): List<String> {
        return listOf(TAG_SEPARATOR_COMMA, TAG_SEPARATOR_SEMICOLON, TAG_SEPARATOR_SPACE)
    }
    
    /**
     * Result class for tag validation operations
     */
    data class ValidationResult(
        val validTags: List<String>,
        val invalidTags: List<String>,
        val duplicates: List<String>,
        val exceedsLimit: Boolean,
        val originalCount: Int,
        val finalCount: Int
    ) {
        /**
         * Duplicates make hasIssues true but do not affect isValid. Both values are computed from
         * the constructor fields, so copy() recomputes them.
         */
        val isValid: Boolean = invalidTags.isEmpty() && !exceedsLimit
        val hasIssues: Boolean = invalidTags.isNotEmpty() || duplicates.isNotEmpty() || exceedsLimit
        
        fun getIssueDescription(): String {
            val issues = mutableListOf<String>()
            if (invalidTags.isNotEmpty()) issues.add("${invalidTags.size} invalid tags")
            if (duplicates.isNotEmpty()) issues.add("${duplicates.size} duplicate tags")
            // For example, 2 invalid tags and 1 duplicate give "2 invalid tags, 1 duplicate tags".
            if (exceedsLimit) issues.add("exceeds $MAX_TAGS_PER_DIARY tags limit")
            return if (issues.isEmpty()) "No issues" else issues.joinToString(", ")
        }
        
        /**
         * Overridden so that the output shows list sizes rather than contents, and it leaves out
         * originalCount and finalCount.
         */
        override fun toString(): String {
            return "ValidationResult(valid=${validTags.size}, invalid=${invalidTags.size}, " +
                   "duplicates=${duplicates.size}, exceedsLimit=$exceedsLimit)"
        }
    }
}
