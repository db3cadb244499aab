package diary.activities

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import diary.R
import diary.modal.Category
import diary.modal.CategoryCompatibilityHelper
import diary.modal.CategoryHelper
import diary.modal.Diary
import diary.modal.DiaryCategory
import diary.modal.DiaryTag
import diary.modal.Tag
import diary.modal.TagCompatibilityHelper
import diary.modal.TagHelper
import diary.plus.plus.Constants
import diary.plus.plus.MyApp
import io.objectbox.Box
import io.objectbox.BoxStore

class AddDiaryTagCategoryHelper(
    private val context: Context,
    private val categorySpinner: AutoCompleteTextView,
    private val tagLayout: TextInputLayout,
    private val tagInput: AutoCompleteTextView,
    private val tagChipGroup: ChipGroup
) {

    /**
     * The cast requires the application to be MyApp. It runs at construction, outside initialize's
     * try block.
     */
    private val boxStore: BoxStore = (context.applicationContext as MyApp).boxStore
    private val categoryBox: Box<Category> = boxStore.boxFor(Category::class.java)
    private val tagBox: Box<Tag> = boxStore.boxFor(Tag::class.java)
    private val diaryTagBox: Box<DiaryTag> = boxStore.boxFor(DiaryTag::class.java)
    private val diaryCategoryBox: Box<DiaryCategory> = boxStore.boxFor(DiaryCategory::class.java)
    private val diaryBox: Box<Diary> = boxStore.boxFor(Diary::class.java)

    private val categoryHelper = CategoryHelper(context, categoryBox, diaryCategoryBox, diaryBox)
    private val tagHelper = TagHelper(tagBox, diaryTagBox)
    private val tagCompatibilityHelper = TagCompatibilityHelper(diaryBox, tagHelper)
    private val categoryCompatibilityHelper = CategoryCompatibilityHelper(diaryBox, categoryHelper)

    // UI components
    private var categoryAdapter: ArrayAdapter<Category>? = null
    private var tagSuggestionAdapter: ArrayAdapter<String>? = null

    // Data
    private var selectedCategory: Category? = null
    /**
     * Lowercase, trimmed names of the tags on screen, one chip per name. This is the list that
     * saveTags writes.
     */
    private val selectedTags = mutableSetOf<String>()
    private var currentDiaryId: Long? = null
    // Typeface para aplicar nos elementos
    internal var currentTypeface: android.graphics.Typeface? = null

    companion object {
        private const val TAG = "AddDiaryTagCategoryHelper"
        private const val MAX_TAGS_PER_ENTRY = 10
        private const val TAG_SUGGESTION_LIMIT = 20
    }

    /**
     * Any failure is only logged, so the screen works on without the category and tag controls.
     */
    fun initialize() {
        Log.d(TAG, "Initializing AddDiaryTagCategoryHelper")
        try {
            setupCategoryDropdown()
            setupTagInput()
            Log.d(TAG, "AddDiaryTagCategoryHelper initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing AddDiaryTagCategoryHelper", e)
            // Continue without tag/category functionality if initialization fails
        }
    }

    private fun setupCategoryDropdown() {
        // Seeds the six default categories on a fresh box before they are listed.
        categoryHelper.initializeDefaultCategories()
        val categories = categoryHelper.getAllCategories()

        // Criar um adapter customizado para categorias que mostra o nome localizado
        categoryAdapter = object : ArrayAdapter<Category>(context, android.R.layout.simple_dropdown_item_1line, categories) {
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                val item = getItem(position)
                // If there is no localized name, the key is shown with its first letter
                // capitalized.
                textView.text = item?.getLocalizedName(context) ?: item?.key?.capitalize()

                // Aplicar estilo de dropdown
                view.setBackgroundColor(Constants.getThemePrimaryDarkColor())
                textView.setTextColor(Constants.getThemeTextColor())

                return view
            }

            // The closed field also gets the current typeface; dropdown rows do not.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                val item = getItem(position)
                textView.text = item?.getLocalizedName(context) ?: item?.key?.capitalize()

                // Aplicar estilo ao texto
                textView.setBackgroundColor(Constants.getThemePrimaryDarkColor())
                textView.setTextColor(Constants.getThemeTextColor())

                // Aplicar typeface se disponível
                currentTypeface?.let { typeface ->
                    textView.typeface = typeface
                }

                return view
            }
        }

        categorySpinner.setDropDownBackgroundDrawable(
            ContextCompat.getDrawable(context, R.drawable.bg_blue_drak_drawable)
        )

        // Configurar cor do dropdown - dropDownBackground é um Drawable, não pode ser atribuído diretamente
        val dropdownDrawable = categorySpinner.dropDownBackground.mutate()
        // mutate() lets this field change its color without touching other users of the same
        // drawable, and only a GradientDrawable has setColor and setStroke.
        if (dropdownDrawable is android.graphics.drawable.GradientDrawable) {
            dropdownDrawable.setColor(Constants.getThemePrimaryDarkColor())
            dropdownDrawable.setStroke(1, Constants.getThemePrimaryDarkColor())
        }

        categorySpinner.setAdapter(categoryAdapter)

        categorySpinner.threshold = 0
        categorySpinner.setOnItemClickListener { _, _, position, _ ->
            selectedCategory = categoryAdapter?.getItem(position)
            Log.d(TAG, "Category selected: ${selectedCategory?.key}")

            // Atualizar o texto do AutoCompleteTextView com o nome localizado
            val localizedName = selectedCategory?.getLocalizedName(context)
                ?: selectedCategory?.key?.capitalize()
            // Passing false stops the adapter from re-filtering on the new text, so the dropdown
            // still lists every category when opened again.
            categorySpinner.setText(localizedName, false)
            categorySpinner.dismissDropDown()
        }

        // Set default category
        val defaultCategory = categoryHelper.getDefaultCategory()
        // The default is applied only when there are categories to list.
        if (defaultCategory != null && categories.isNotEmpty()) {
            selectedCategory = defaultCategory
            // Exibir o nome localizado ao invés da key
            val localizedName = defaultCategory.getLocalizedName(context)
            // Same as on selection: show the localized name without filtering the list.
            categorySpinner.setText(localizedName, false)
        }
    }

    private fun setupTagInput() {
        // Initialize tag suggestion adapter
        val suggestions = mutableListOf<String>()
        tagSuggestionAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_dropdown_item_1line,
            suggestions
        )
        tagInput.setAdapter(tagSuggestionAdapter)

        // Configure autocomplete
        tagInput.threshold = 1

        // Handle tag input changes for autocomplete
        tagInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim()
                // An empty or blank query leaves the last suggestions in place.
                if (!query.isNullOrEmpty()) {
                    updateTagSuggestions(query)
                }
            }
        })

        // Handle tag selection from autocomplete dropdown
        tagInput.setOnItemClickListener { _, _, _, _ ->
            val selectedTag = tagInput.text.toString().trim()
            if (selectedTag.isNotEmpty()) {
                addTag(selectedTag)
                tagInput.setText("")
            }
        }

        // Handle "Next" button press (IME_ACTION_NEXT) or Enter key
        tagInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || 
                (event?.keyCode == KeyEvent.KEYCODE_ENTER)) {
                // event is non-null only for a key press such as a hardware Enter. Returning true
                // consumes the action, so focus stays in the field for the next tag.
                val tagText = tagInput.text.toString().trim()
                if (tagText.isNotEmpty()) {
                    addTag(tagText)
                    tagInput.setText("")
                }
                true
            } else {
                false
            }
        }

        // Handle automatic tag creation when pressing space or comma
        tagInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                
                // Check if user typed space or comma
                if (text.contains(",") || text.contains(" ")) {
                    // Split by comma or space and process all tags
                    val parts = text.split(Regex("[,\\s]+"))
                    
                    // A lone separator such as " " also splits into two empty parts; both are
                    // skipped and the field is cleared.
                    if (parts.size > 1) {
                        // Process all complete tags (all except the last one being typed)
                        for (i in 0 until parts.size - 1) {
                            val tagName = parts[i].trim()
                            if (tagName.isNotEmpty()) {
                                addTag(tagName)
                            }
                        }
                        
                        // Keep the last part as current input (still being typed)
                        val lastPart = parts.last().trim()
                        // Detach this watcher before rewriting the text, or setText would re-enter
                        // afterTextChanged on the text it just wrote. The suggestion watcher is
                        // not detached and still sees the new text.
                        tagInput.removeTextChangedListener(this)
                        tagInput.setText(lastPart)
                        tagInput.setSelection(tagInput.text.length)
                        tagInput.addTextChangedListener(this)
                    }
                }
            }
        })

        // Handle focus loss - add current input as tag if not empty
        tagInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val tagText = tagInput.text.toString().trim()
                if (tagText.isNotEmpty()) {
                    // Process all tags separated by spaces
                    if (tagText.contains(" ")) {
                        // Commas were already split out by the watcher while typing, so only
                        // whitespace is split here.
                        val tags = tagText.split(Regex("\\s+"))
                        tags.forEach { tag ->
                            val cleanTag = tag.trim()
                            if (cleanTag.isNotEmpty()) {
                                addTag(cleanTag)
                            }
                        }
                    } else {
                        addTag(tagText)
                    }
                    tagInput.setText("")
                }
            }
        }
    }

    private fun updateTagSuggestions(query: String) {
        try {
            // selectedTags holds only lowercase names, so suggestions are lowercased before they
            // are compared with it.
            val suggestions = tagCompatibilityHelper.getTagSuggestions(query, TAG_SUGGESTION_LIMIT)
                .filter { it.lowercase() !in selectedTags } // Exclude already selected tags

            // clear and addAll change the list the adapter was built with in setupTagInput.
            tagSuggestionAdapter?.clear()
            tagSuggestionAdapter?.addAll(suggestions)
            tagSuggestionAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e(TAG, "Error updating tag suggestions", e)
            // Continue without suggestions if there's an error
        }
    }

    fun addTag(tagName: String) {
        // Trim and lowercase so that "Work " and "work" count as the same tag.
        val normalizedTag = tagName.trim().lowercase()
        if (normalizedTag.isEmpty()) return
        
        // Validate tag length
        if (normalizedTag.length > 30) {
            tagLayout.error = context.getString(R.string.tag_too_long)
            return
        }

        // Check for duplicates
        if (normalizedTag in selectedTags) {
            return
        }

        // Check tag limit
        if (selectedTags.size >= MAX_TAGS_PER_ENTRY) {
            tagLayout.error = context.getString(R.string.maximum_tags_allowed, MAX_TAGS_PER_ENTRY)
            return
        }

        // Clear any previous error
        tagLayout.error = null

        // Add to selected tags
        selectedTags.add(normalizedTag)

        // Create and add chip
        val chip = createTagChip(normalizedTag)
        tagChipGroup.addView(chip)

        // Show chip group
        if (tagChipGroup.visibility != View.VISIBLE) {
            tagChipGroup.visibility = View.VISIBLE
        }

        Log.d(TAG, "Tag added: $normalizedTag")
    }

    private fun createTagChip(tagName: String): Chip {
        return Chip(context).apply {
            text = tagName
            isCloseIconVisible = true
            // The chip itself is not clickable or checkable; removal happens only through its
            // close icon.
            isClickable = false
            isCheckable = false

            // Set tag chip style
            setChipBackgroundColorResource(R.color.colorAccent)
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            closeIconTint = ContextCompat.getColorStateList(context, android.R.color.white)

            // Aplicar typeface se disponível
            currentTypeface?.let { typeface ->
                this.typeface = typeface
            }

            // Handle close icon click
            setOnCloseIconClickListener {
                // The chip was built with a normalized name, so this call always matches an entry
                // in the set.
                removeTag(tagName)
            }
        }
    }

    fun removeTag(tagName: String) {
        val normalizedTag = tagName.trim().lowercase()
        selectedTags.remove(normalizedTag)

        // Remove chip from group
        for (i in 0 until tagChipGroup.childCount) {
            val chip = tagChipGroup.getChildAt(i) as? Chip
            // Chips made by loadExistingData keep the stored case, so the chip text is lowercased
            // before it is compared with the normalized name.
            if (chip?.text.toString().lowercase() == normalizedTag) {
                tagChipGroup.removeView(chip)
                break
            }
        }

        // Hide chip group if empty
        if (selectedTags.isEmpty()) {
            // The group is hidden only once no tags are left in the set.
            tagChipGroup.visibility = View.GONE
        }

        // Clear any error
        tagLayout.error = null

        Log.d(TAG, "Tag removed: $normalizedTag")
    }

    /**
     * Loads existing tags and category for a diary entry (used when editing)
     */
    fun loadExistingData(diaryId: Long) {
        currentDiaryId = diaryId

        try {
            // Load existing category
            val categoryKey = categoryHelper.getCategoryKeyForDiary(diaryId)
            if (categoryKey != null) {
                val category = categoryHelper.getCategoryByKey(categoryKey)
                if (category != null) {
                    selectedCategory = category
                    // Exibir o nome localizado ao carregar categoria existente
                    val localizedName = category.getLocalizedName(context)
                    categorySpinner.setText(localizedName, false)
                    Log.d(TAG, "Loaded existing category with key: ${category.key}")
                }
            }

            // Load existing tags
            val existingTags = tagCompatibilityHelper.loadTags(diaryId)
            // Clear both the set and the chips before refilling, so loading twice does not leave
            // chips that the set no longer tracks.
            selectedTags.clear()
            tagChipGroup.removeAllViews()

            existingTags.forEach { tagName ->
                val normalizedTag = tagName.lowercase()
                selectedTags.add(normalizedTag)
                val chip = createTagChip(tagName)
                tagChipGroup.addView(chip)
            }

            if (selectedTags.isNotEmpty()) {
                tagChipGroup.visibility = View.VISIBLE
            }

            Log.d(TAG, "Loaded existing data - Category: $categoryKey, Tags: ${selectedTags.size}")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading existing data", e)
            // Continue without existing data if there's an error
        }
    }

    /**
     * Saves tags and category for a diary entry.
     * Errors are logged and rethrown to the caller.
     */
    fun saveTags(diaryId: Long) {
        // Errors are rethrown, so a failed write stops the caller's save. A category failure means
        // the tags are not written either.
        try {
            // Save category by its key
            selectedCategory?.let { category ->
                categoryHelper.associateCategoryWithDiaryByKey(diaryId, category.key)
                Log.d(TAG, "Category saved using key: ${category.key}")
            } ?: run {
                // Unassign category if none selected
                categoryCompatibilityHelper.clearCategory(diaryId)
                Log.d(TAG, "Category cleared for diary $diaryId")
            }

            // Save tags
            val tagsList = selectedTags.toList()
            tagCompatibilityHelper.saveTags(diaryId, tagsList)
            Log.d(TAG, "Tags saved: ${tagsList.size} tags for diary $diaryId")
            
            // Notify UI of tag changes
            notifyTagDataChanged()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving tags and category", e)
            // Re-throw to stop the save process
            throw e
        }
    }

    /**
     * Notifies other components that tag data has changed
     */
    private fun notifyTagDataChanged() {
        try {
            // Send broadcast to notify that tag data has changed
            val intent = android.content.Intent("diary.fragments.TAG_DATA_CHANGED")
            intent.putExtra("change_type", "tags_updated")
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent)
            Log.d(TAG, "Sent broadcast notification for tag data changes")
        } catch (e: Exception) {
            Log.e(TAG, "Error sending tag data change broadcast", e)
        }
    }

    /**
     * Processes any remaining tag input when saving (for cases where user doesn't click suggestion)
     */
    fun processRemainingTagInput() {
        val remainingText = tagInput.text.toString().trim()
        if (remainingText.isNotEmpty()) {
            // Split by spaces and add all as tags
            val tags = remainingText.split(Regex("\\s+"))
            tags.forEach { tag ->
                val cleanTag = tag.trim()
                if (cleanTag.isNotEmpty()) {
                    addTag(cleanTag)
                }
            }
            tagInput.setText("")
            // tags.size counts the split parts, including any that addTag refused.
            Log.d(TAG, "Processed remaining tag input: ${tags.size} tags added")
        }
    }

    /**
     * Aplica tipografia customizada aos elementos
     */
    fun setTypeface(typeface: android.graphics.Typeface?) {
        // Calling notifyDataSetChanged makes getView run again, so the closed category field picks
        // up the new typeface.
        currentTypeface = typeface

        // Atualizar todos os chips existentes
        applyTypefaceToExistingChips()

        // Atualizar dropdown de categorias
        categoryAdapter?.notifyDataSetChanged()

        Log.d(TAG, "Typeface updated and applied to existing elements")
    }

    /**
     * Aplica typeface a todos os chips existentes na UI
     */
    private fun applyTypefaceToExistingChips() {
        // A null typeface leaves the chips in their current typeface.
        currentTypeface?.let { typeface ->
            for (i in 0 until tagChipGroup.childCount) {
                val chip = tagChipGroup.getChildAt(i) as? Chip
                chip?.typeface = typeface
            }
        }
    }
}
