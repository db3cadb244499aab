/*
 * Runs the Settings screen's tag tools: it shows a tag count, lists active tags, renames,
 * soft-deletes and merges them, and deactivates unused ones. Each button opens an AlertDialog
 * chain that ends in a write to ObjectBox. Every write goes to the Tag and DiaryTag boxes first,
 * then rewrites the comma-separated tag text kept in each Diary's dExtraString1 field. Each
 * completed operation then goes through handleTagDataChanged, which refreshes the count chip and
 * sends a local broadcast. initialize must run once before the buttons do anything, because it
 * attaches the click listeners.
 */
package diary.fragments

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.chip.Chip

import diary.R
import diary.modal.Diary
import diary.modal.DiaryTag
import diary.modal.DiaryTag_
import diary.modal.Diary_
import diary.modal.Tag
import diary.modal.TagCompatibilityHelper
import diary.modal.TagHelper
import diary.modal.Tag_
import diary.plus.plus.MyApp

import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.QueryBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper class for managing tag management functionality in the Settings fragment.
 * Provides tag management features including viewing all tags, renaming,
 * merging similar tags, cleaning up unused tags, and broadcasting tag changes.
 */
class SettingsFragmentTagManagementHelper(
    private val context: Context,
    private val tagStatsLabel: TextView,
    private val tagStatsValue: Chip,
    private val viewAllTagsButton: Button,
    private val mergeTagsButton: Button,
    private val cleanupTagsButton: Button
) {

    /**
     * The application context is cast to MyApp, so building this helper throws ClassCastException
     * under any other Application class; initialize's try block does not cover this.
     */
    private val boxStore: BoxStore = (context.applicationContext as MyApp).boxStore
    /**
     * All three boxes come from the same BoxStore, so the Diary, Tag and DiaryTag edits below act
     * on one database.
     */
    private val diaryBox: Box<Diary> = boxStore.boxFor(Diary::class.java)
    private val tagBox: Box<Tag> = boxStore.boxFor(Tag::class.java)
    private val diaryTagBox: Box<DiaryTag> = boxStore.boxFor(DiaryTag::class.java)
    
    // Tag architecture helpers
    private val tagHelper = TagHelper(tagBox, diaryTagBox)
    private val tagCompatibilityHelper = TagCompatibilityHelper(diaryBox, tagHelper)

    /**
     * The broadcast action and the extra and change-type keys are public so that receivers in
     * other fragments can match on them; the values here must stay in sync with those receivers.
     */
    companion object {
        private const val TAG = "SettingsFragmentTagManagementHelper"
        
        // Broadcast constants for tag data changes
        const val BROADCAST_TAG_DATA_CHANGED = "diary.fragments.TAG_DATA_CHANGED"
        const val EXTRA_TAG_NAME = "tag_name"
        const val EXTRA_OLD_TAG_NAME = "old_tag_name"
        const val EXTRA_NEW_TAG_NAME = "new_tag_name"
        const val EXTRA_CHANGE_TYPE = "change_type"
        const val CHANGE_TYPE_TAG_RENAMED = "tag_renamed"
        const val CHANGE_TYPE_TAG_MERGED = "tag_merged"
        const val CHANGE_TYPE_TAG_DELETED = "tag_deleted"
        const val CHANGE_TYPE_TAGS_CLEANED = "tags_cleaned"
        
        // Similarity threshold for merge suggestions (0.0 to 1.0)
        private const val SIMILAR_TAG_THRESHOLD = 0.7
        
        // Minimum usage count for merge suggestions
        private const val MIN_USAGE_FOR_MERGE_SUGGESTION = 2
    }

    /**
     * Initializes the tag management helper and sets up UI components.
     */
    fun initialize() {
        Log.d(TAG, "Initializing SettingsFragmentTagManagementHelper")
        
        // Statistics are filled in before the listeners are attached; updateTagStatistics catches
        // its own errors, so a failed count still leaves the buttons wired.
        try {
            updateTagStatistics()
            setupButtonListeners()
            
            Log.d(TAG, "Tag management helper initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing tag management helper", e)
        }
    }

    /**
     * Updates the tag statistics display with current tag information.
     * Uses the Chip component for the tag count display.
     */
    private fun updateTagStatistics() {
        // The label and the value are set separately; on any error only the value falls back to
        // "0" and the label keeps its previous text.
        try {
            val tagCount = tagHelper.getTagCount()
            tagStatsValue.text = tagCount.toString()
            
            tagStatsLabel.text = context.getString(R.string.total_tags)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating tag statistics", e)
            tagStatsValue.text = "0"
        }
    }

    /**
     * Sets up click listeners for tag management buttons.
     */
    private fun setupButtonListeners() {
        // Each listener only opens a dialog; no data changes until the user confirms inside the
        // dialog chain.
        viewAllTagsButton.setOnClickListener {
            showAllTagsDialog()
        }
        
        mergeTagsButton.setOnClickListener {
            showMergeTagsDialog()
        }
        
        cleanupTagsButton.setOnClickListener {
            showCleanupTagsDialog()
        }
    }

    /**
     * Shows a dialog with all tags in the system.
     */
    private fun showAllTagsDialog() {
        try {
            val allTags = tagHelper.getAllActiveTags()
            
            // An empty result shows a toast and returns, which avoids building a dialog with no
            // items.
            if (allTags.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.no_tags_found), Toast.LENGTH_SHORT).show()
                return
            }
            
            // The labels are built in the same order as allTags, so the item index "which" passed
            // to the click handler indexes straight back into allTags.
            val tagList = allTags.map { tag ->
                "${tag.name} (${tag.usageCount} uses)"
            }.toTypedArray()
            
            val dialog = AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.all_tags_title, allTags.size))
                .setItems(tagList) { _, which ->
                    val selectedTag = allTags[which]
                    showTagOptionsDialog(selectedTag)
                }
                .setNegativeButton(context.getString(R.string.close)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            
            dialog.show()
            Log.d(TAG, "Showed all tags dialog with ${allTags.size} tags")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing all tags dialog", e)
            Toast.makeText(context, context.getString(R.string.error_loading_tags), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows options dialog for a specific tag.
     */
    private fun showTagOptionsDialog(tag: Tag) {
        // The order of this array must match the 0, 1 and 2 branches of the when below; reordering
        // one without the other sends a tap to the wrong action.
        val options = arrayOf(
            context.getString(R.string.view_usage_option),
            context.getString(R.string.rename_tag_option),
            context.getString(R.string.delete_tag_option, tag.usageCount)
        )
        
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.tag_options_title, tag.name))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showTagUsageDetails(tag)
                    1 -> showRenameTagDialog(tag)
                    2 -> showDeleteTagDialog(tag)
                }
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Shows detailed usage information for a tag.
     */
    private fun showTagUsageDetails(tag: Tag) {
        try {
            // Finds every DiaryTag link row for this tag's boxId; each row carries the diaryId
            // used to load the entry below.
            val tagOccurrences = diaryTagBox.query()
                .equal(DiaryTag_.tagId, tag.boxId)
                .build()
                .find()
            
            val diaries = mutableListOf<Diary>()
            // Links whose diaryId no longer loads a Diary are skipped, so the recent-entries list
            // can be shorter than the tag's usage count.
            for (tagOccurrence in tagOccurrences) {
                val diary = diaryBox.get(tagOccurrence.diaryId)
                if (diary != null) {
                    diaries.add(diary)
                }
            }
            
            // Sort diaries by date (most recent first)
            diaries.sortByDescending { it.getdDate() }
            
            // The message joins the header, usage, creation-date and entry lines purely through
            // the string resources; any line breaks must come from those resources.
            val details = StringBuilder()
            details.append(context.getString(R.string.tag_details_header, tag.name))
            details.append(context.getString(R.string.tag_details_usage, tag.usageCount))
            // createdAt is treated as epoch milliseconds and shown as yyyy-MM-dd in the device
            // locale.
            details.append(context.getString(R.string.tag_details_created, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(tag.createdAt))))
            
            if (diaries.isNotEmpty()) {
                details.append(context.getString(R.string.tag_details_recent_entries))
                // Because the list was sorted newest first, take(5) keeps the five most recent
                // entries. Titles are cut to 30 characters, and a null title falls back to the
                // untitled string.
                diaries.take(5).forEach { diary ->
                    val date = SimpleDateFormat("MMM dd", Locale.getDefault()).format(Date(diary.getdDate()))
                    val title = diary.getdTitle()?.take(30) ?: context.getString(R.string.untitled)
                    details.append(context.getString(R.string.tag_details_entry_format, date, title))
                }
            }
            
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.tag_details))
                .setMessage(details.toString())
                .setPositiveButton(context.getString(R.string.okay)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing tag usage details", e)
            Toast.makeText(context, context.getString(R.string.error_loading_tag_details), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a dialog to rename a tag.
     */
    private fun showRenameTagDialog(tag: Tag) {
        // The field starts with the current name fully selected, so typing replaces it in one
        // step.
        val input = EditText(context).apply {
            setText(tag.name)
            selectAll()
        }
        
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.rename_tag_title))
            .setMessage(context.getString(R.string.rename_tag_message, tag.name))
            .setView(input)
            .setPositiveButton(context.getString(R.string.rename_button)) { _, _ ->
                val newName = input.text.toString().trim().lowercase()
                // A blank result or an unchanged name does nothing. An uppercase stored name such
                // as "Work" still counts as changed when the user types "work".
                if (newName.isNotEmpty() && newName != tag.name) {
                    renameTag(tag, newName)
                }
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Renames a tag and updates all references.
     */
    private fun renameTag(tag: Tag, newName: String) {
        try {
            // Check if new name already exists
            val existingTag = tagHelper.getAllActiveTags().find { it.name == newName }
            if (existingTag != null && existingTag.boxId != tag.boxId) {
                Toast.makeText(context, context.getString(R.string.tag_already_exists, newName), Toast.LENGTH_SHORT).show()
                return
            }
            
            // The old name is captured before the field is overwritten, because the legacy text
            // rewrite and the broadcast both need it.
            val oldName = tag.name
            tag.name = newName
            // The Tag row is saved before the legacy rewrite. That rewrite catches and logs its
            // own errors, so the success toast still appears if it fails.
            tagBox.put(tag)
            
            // Update legacy tag references in old diaries
            updateLegacyTagReferences(oldName, newName)
            
            // Update statistics and notify fragments
            handleTagDataChanged(
                changeType = CHANGE_TYPE_TAG_RENAMED,
                tagName = newName,
                oldTagName = oldName,
                newTagName = newName
            )
            
            Toast.makeText(context, context.getString(R.string.tag_renamed_success, oldName, newName), Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Renamed tag from '$oldName' to '$newName'")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error renaming tag", e)
            Toast.makeText(context, context.getString(R.string.error_renaming_tag), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a confirmation dialog to delete a tag.
     */
    private fun showDeleteTagDialog(tag: Tag) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.delete_tag_title))
            .setMessage(context.getString(R.string.delete_tag_confirmation, tag.name, tag.usageCount))
            .setPositiveButton(context.getString(R.string.delete_button)) { _, _ ->
                deleteTag(tag)
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Deletes a tag and removes all associations.
     */
    private fun deleteTag(tag: Tag) {
        try {
            val tagName = tag.name
            
            // Remove all DiaryTag associations
            val associations = diaryTagBox.query()
                .equal(DiaryTag_.tagId, tag.boxId)
                .build()
                .find()
            // Every link row for the tag is removed in one call. The size of the list found here
            // is the count reported in the toast and the log.
            diaryTagBox.remove(associations)
            
            // Mark tag as inactive instead of deleting completely
            tag.isActive = false
            // The tag row stays in the box with isActive set to false instead of being removed.
            tagBox.put(tag)
            
            // Update legacy tag references in old diaries
            removeLegacyTagReferences(tagName)
            
            // Update statistics and notify fragments
            handleTagDataChanged(
                changeType = CHANGE_TYPE_TAG_DELETED,
                tagName = tagName
            )
            
            Toast.makeText(context, context.getString(R.string.tag_deleted_success, tagName, associations.size), Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Deleted tag '$tagName' with ${associations.size} associations")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting tag", e)
            Toast.makeText(context, context.getString(R.string.error_deleting_tag), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows dialog for merging similar tags.
     */
    private fun showMergeTagsDialog() {
        try {
            val allTags = tagHelper.getAllActiveTags()
            
            // Fewer than two active tags cannot form a pair, so the similarity scan is skipped
            // entirely.
            if (allTags.size < 2) {
                Toast.makeText(context, context.getString(R.string.need_at_least_two_tags), Toast.LENGTH_SHORT).show()
                return
            }
            
            val mergeSuggestions = findMergeSuggestions(allTags)
            
            if (mergeSuggestions.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.no_similar_tags_for_merge), Toast.LENGTH_SHORT).show()
                return
            }
            
            // similarity is passed multiplied by 100, so 0.8 is formatted as 80.0 by the
            // merge_suggestion_format resource.
            val suggestionList = mergeSuggestions.map { (tag1, tag2, similarity) ->
                context.getString(
                    R.string.merge_suggestion_format,
                    tag1.name,
                    tag1.usageCount,
                    tag2.name,
                    tag2.usageCount,
                    similarity * 100
                )
            }.toTypedArray()
            
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.merge_suggestions_title))
                .setItems(suggestionList) { _, which ->
                    val (tag1, tag2, _) = mergeSuggestions[which]
                    showMergeConfirmationDialog(tag1, tag2)
                }
                .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
                
        } catch (e: Exception) {
            Log.e(TAG, "Error showing merge tags dialog", e)
            Toast.makeText(context, context.getString(R.string.error_loading_merge_suggestions), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Finds similar tags that could be merged.
     */
    private fun findMergeSuggestions(tags: List<Tag>): List<Triple<Tag, Tag, Double>> {
        // Compares every unordered pair exactly once (j starts at i + 1), so n tags cost n(n-1)/2
        // similarity checks. Ten tags give 45.
        val suggestions = mutableListOf<Triple<Tag, Tag, Double>>()
        
        for (i in tags.indices) {
            for (j in i + 1 until tags.size) {
                val tag1 = tags[i]
                val tag2 = tags[j]
                
                // Skip if both have low usage (not worth merging)
                if (tag1.usageCount < MIN_USAGE_FOR_MERGE_SUGGESTION && 
                    tag2.usageCount < MIN_USAGE_FOR_MERGE_SUGGESTION) {
                    continue
                }
                
                val similarity = calculateTagSimilarity(tag1.name, tag2.name)
                if (similarity >= SIMILAR_TAG_THRESHOLD) {
                    suggestions.add(Triple(tag1, tag2, similarity))
                }
            }
        }
        
        // Sort by similarity score (highest first)
        return suggestions.sortedByDescending { it.third }
    }

    /**
     * Calculates similarity between two tag names as the Jaccard index of their character sets.
     */
    private fun calculateTagSimilarity(name1: String, name2: String): Double {
        // Both names are lowercased first, so case alone never lowers the score.
        val n1 = name1.lowercase()
        val n2 = name2.lowercase()
        
        // Exact match
        if (n1 == n2) return 1.0
        
        // Only one side can be empty here, since two empty strings already matched above. The
        // score would be 0 anyway, because the intersection is empty.
        if (n1.isEmpty() || n2.isEmpty()) return 0.0
        
        // Only distinct characters count, and their order is ignored. "art" and "rat" score 1.0,
        // while "cat" and "cart" score 3/4 = 0.75.
        val chars1 = n1.toSet()
        val chars2 = n2.toSet()
        return (chars1 intersect chars2).size.toDouble() / (chars1 union chars2).size
    }

    /**
     * Shows confirmation dialog for merging two tags.
     */
    private fun showMergeConfirmationDialog(sourceTag: Tag, targetTag: Tag) {
        // The dialog shows both names and usage counts. Nothing is written unless the user
        // confirms.
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.confirm_merge_title))
            .setMessage(
                context.getString(
                    R.string.merge_confirmation_message,
                    sourceTag.name,
                    sourceTag.usageCount,
                    targetTag.name,
                    targetTag.usageCount
                )
            )
            .setPositiveButton(context.getString(R.string.merge_button)) { _, _ ->
                mergeTag(sourceTag, targetTag)
            }
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Merges two tags, moving all references from source to target.
     */
    private fun mergeTag(sourceTag: Tag, targetTag: Tag) {
        try {
            val sourceName = sourceTag.name
            
            // Move all DiaryTag associations from source to target
            val sourceAssociations = diaryTagBox.query()
                .equal(DiaryTag_.tagId, sourceTag.boxId)
                .build()
                .find()
            
            // movedCount counts only newly created target links, not every source link processed.
            var movedCount = 0
            // For each diary linked to the source, a target link is created only if that diary
            // lacks one, and the source link is removed either way. Example: source on diaries A
            // and B, target on B; A gains a target link, both source links go, and movedCount is
            // 1.
            for (association in sourceAssociations) {
                // Check if target already has this diary
                val existingTarget = diaryTagBox.query()
                    .equal(DiaryTag_.diaryId, association.diaryId)
                    .and()
                    .equal(DiaryTag_.tagId, targetTag.boxId)
                    .build()
                    .findFirst()
                
                if (existingTarget == null) {
                    // Create new association with target tag
                    val newAssociation = DiaryTag(association.diaryId, targetTag.boxId)
                    diaryTagBox.put(newAssociation)
                    movedCount++
                }
                
                // Remove old association
                diaryTagBox.remove(association)
            }
            
            // Update target tag usage count
            targetTag.usageCount += movedCount
            // The target's usageCount rises only by the number of new links, so a diary that
            // already had both tags is not counted twice.
            tagBox.put(targetTag)
            
            // Mark source tag as inactive
            sourceTag.isActive = false
            // The source tag is kept in the box as inactive, the same soft delete that deleteTag
            // uses.
            tagBox.put(sourceTag)
            
            // Update legacy tag references in old diaries
            mergeLegacyTagReferences(sourceName, targetTag.name)
            
            // Update statistics and notify fragments
            handleTagDataChanged(
                changeType = CHANGE_TYPE_TAG_MERGED,
                tagName = targetTag.name,
                oldTagName = sourceName,
                newTagName = targetTag.name
            )
            
            Toast.makeText(
                context,
                context.getString(R.string.tags_merged_success, sourceTag.name, targetTag.name, movedCount),
                Toast.LENGTH_LONG
            ).show()
            Log.d(TAG, "Merged tag '${sourceTag.name}' into '${targetTag.name}' ($movedCount entries)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error merging tags", e)
            Toast.makeText(context, context.getString(R.string.error_merging_tags), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows dialog for cleaning up unused tags.
     */
    private fun showCleanupTagsDialog() {
        try {
            // Selects tags whose usageCount is 0 and that are still active; the two conditions are
            // combined with ObjectBox's default AND.
            val unusedTags = tagBox.query()
                .equal(Tag_.usageCount, 0L)
                .equal(Tag_.isActive, true)
                .build()
                .find()
            
            if (unusedTags.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.no_unused_tags_found), Toast.LENGTH_SHORT).show()
                return
            }
            
            // Only the first five names are listed as bullets. With 8 unused tags, five are shown
            // and the "and more" text receives 3.
            val tagNames = unusedTags.take(5).joinToString("\n") { "\u2022 ${it.name}" }
            val moreText = if (unusedTags.size > 5) {
                context.getString(R.string.and_more_format, unusedTags.size - 5)
            } else ""
            
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.cleanup_tags_title))
                .setMessage(
                    context.getString(
                        R.string.cleanup_confirmation_message,
                        unusedTags.size,
                        tagNames,
                        if (moreText.isNotEmpty()) "\n$moreText" else ""
                    )
                )
                .setPositiveButton(context.getString(R.string.cleanup_button)) { _, _ ->
                    cleanupUnusedTags(unusedTags)
                }
                .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
                
        } catch (e: Exception) {
            Log.e(TAG, "Error showing cleanup dialog", e)
            Toast.makeText(context, context.getString(R.string.error_checking_unused_tags), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deactivates unused tags.
     */
    private fun cleanupUnusedTags(unusedTags: List<Tag>) {
        try {
            for (tag in unusedTags) {
                // Mark as inactive instead of deleting completely
                tag.isActive = false
                // Each tag is saved on its own. An exception partway through leaves the earlier
                // tags deactivated and skips the success toast and the broadcast.
                tagBox.put(tag)
            }
            
            // Update statistics and notify fragments
            handleTagDataChanged(
                changeType = CHANGE_TYPE_TAGS_CLEANED
            )
            
            Toast.makeText(context, context.getString(R.string.tags_cleaned_success, unusedTags.size), Toast.LENGTH_SHORT).show()
            Log.d(TAG, "Cleaned up ${unusedTags.size} unused tags")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up tags", e)
            Toast.makeText(context, context.getString(R.string.error_cleaning_tags), Toast.LENGTH_SHORT).show()
        }
    }

    // === TAG DATA CHANGE NOTIFICATION METHODS ===

    /**
     * Notifies relevant fragments of tag data changes using LocalBroadcastManager.
     */
    private fun notifyTagDataChanged(
        changeType: String,
        tagName: String? = null,
        oldTagName: String? = null,
        newTagName: String? = null
    ) {
        try {
            // Name extras are added only when non-null, so receivers must treat a missing extra as
            // null. The cleanup broadcast carries only the change type.
            val intent = Intent(BROADCAST_TAG_DATA_CHANGED).apply {
                putExtra(EXTRA_CHANGE_TYPE, changeType)
                tagName?.let { putExtra(EXTRA_TAG_NAME, it) }
                oldTagName?.let { putExtra(EXTRA_OLD_TAG_NAME, it) }
                newTagName?.let { putExtra(EXTRA_NEW_TAG_NAME, it) }
            }
            
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            Log.d(TAG, "Sent broadcast: $changeType for tag: $tagName")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending tag data change broadcast", e)
        }
    }

    /**
     * Handles tag data changes and updates statistics.
     * This method should be called after any tag operation that might affect statistics.
     */
    private fun handleTagDataChanged(
        changeType: String,
        tagName: String? = null,
        oldTagName: String? = null,
        newTagName: String? = null
    ) {
        // Update local statistics
        updateTagStatistics()
        
        // Notify fragments of the change
        notifyTagDataChanged(changeType, tagName, oldTagName, newTagName)
    }

    /**
     * Refreshes all tag-related statistics and UI components.
     * Call this method when external changes might affect tag data.
     */
    fun refreshTagStatistics() {
        // This is the public entry point for a recount after changes made elsewhere; it does not
        // send a broadcast.
        updateTagStatistics()
    }

    // === LEGACY TAG COMPATIBILITY METHODS ===

    /**
     * Updates legacy tag references in old diaries when a tag is renamed.
     */
    private fun updateLegacyTagReferences(oldName: String, newName: String) {
        try {
            // The contains query is a case-insensitive substring match. For example, "art" also
            // selects diaries tagged "party", and every selected diary is saved again.
            val oldDiaries = diaryBox.query()
                .contains(Diary_.dExtraString1, oldName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find()
            
            for (diary in oldDiaries) {
                val extraString = diary.getdExtraString1()
                if (!extraString.isNullOrBlank()) {
                    // Tokens are trimmed and compared exactly and case-sensitively, so only a
                    // whole tag equal to oldName is replaced. Rejoining with bare commas turns
                    // "work, home" into "work,home".
                    val tags = extraString.split(",").map { it.trim() }
                    val updatedTags = tags.map { if (it == oldName) newName else it }
                    diary.setdExtraString1(updatedTags.joinToString(","))
                    diaryBox.put(diary)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error updating legacy tag references", e)
        }
    }

    /**
     * Removes tag references from legacy format when a tag is deleted.
     */
    private fun removeLegacyTagReferences(tagName: String) {
        try {
            val oldDiaries = diaryBox.query()
                .contains(Diary_.dExtraString1, tagName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find()
            
            for (diary in oldDiaries) {
                val extraString = diary.getdExtraString1()
                if (!extraString.isNullOrBlank()) {
                    val tags = extraString.split(",").map { it.trim() }
                    // filter drops every exact occurrence, so "work, home, work" with tagName
                    // "work" becomes "home".
                    val updatedTags = tags.filter { it != tagName }
                    diary.setdExtraString1(updatedTags.joinToString(","))
                    diaryBox.put(diary)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error removing legacy tag references", e)
        }
    }

    /**
     * Merges legacy tag references when tags are merged.
     */
    private fun mergeLegacyTagReferences(sourceName: String, targetName: String) {
        try {
            // Selects candidate diaries with the same case-insensitive substring search as the
            // rename path; the exact token test below decides what actually changes.
            val sourceDiaries = diaryBox.query()
                .contains(Diary_.dExtraString1, sourceName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find()
            
            for (diary in sourceDiaries) {
                val extraString = diary.getdExtraString1()
                if (!extraString.isNullOrBlank()) {
                    val tags = extraString.split(",").map { it.trim() }.toMutableList()
                    
                    // Replace source tag with target tag
                    val sourceIndex = tags.indexOf(sourceName)
                    if (sourceIndex >= 0) {
                        tags.removeAt(sourceIndex)
                        // Add target tag if not already present
                        if (!tags.contains(targetName)) {
                            tags.add(targetName)
                        }
                    }
                    
                    // Every selected diary is rewritten and saved, even when it had no exact
                    // source token, which can still change its spacing.
                    diary.setdExtraString1(tags.joinToString(","))
                    diaryBox.put(diary)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error merging legacy tag references", e)
        }
    }
}
