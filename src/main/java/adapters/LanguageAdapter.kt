/*
 * Marks the row whose languageCode equals the given code and passes clicked models on; with
 * markOnClick the mark follows each click before the callback runs.
 */
package adapters

import com.alletec.player.models.LanguageModel

/**
 * The languages, with the current one ([selectedCode]) marked. With [markOnClick] a click moves the mark at
 * once; otherwise it stays until the choice is applied.
 */
class LanguageAdapter(
    private val markOnClick: Boolean,
    selectedCode: String,
    list: ArrayList<LanguageModel>,
    private val onClick: (LanguageModel) -> Unit
) : TextListAdapter<LanguageModel>(list, { it.languageName }, onClick) {
    init {
        // indexOfFirst gives -1 when no code matches, so no row is marked.
        selected = list.indexOfFirst { it.languageCode == selectedCode }
    }

    fun getSelectedPosition(): Int = selected

    override fun onItemClick(position: Int) {
        if (markOnClick && position in items.indices) {
            selected = position
            notifyDataSetChanged()
        }
        super.onItemClick(position)
    }
}
