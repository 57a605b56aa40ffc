/*
 * Drives the settings menu list: rows carry setting type ids, and each label is looked up as a
 * string through AppConstants.SettingName; the marked row changes only through
 * setSelectedPosition.
 */
package adapters

import android.content.Context
import com.alletec.player.utils.AppConstants

/**
 * The settings menu: one row per setting type, titled from AppConstants.SettingName. Selecting a row
 * (a click or [setSelectedPosition]) hands its type to [onSelect]; [onFocus] runs when a row takes focus.
 */
class SettingAdapter(
    context: Context,
    private val isMobile: Boolean,
    types: ArrayList<Int>,
    private val onFocus: () -> Unit,
    private val onSelect: (Int) -> Unit
) : TextListAdapter<Int>(types, { context.getString(AppConstants.SettingName[it]) }, onSelect) {
    // A getter, so isMobile is read when rows are created, after construction: 14 on mobile, 18
    // otherwise.
    override val textSize get() = if (isMobile) 14f else 18f

    override fun onBindViewHolder(holder: Holder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.text.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus() }
    }

    // Replaces the base click without calling it, so onSelect runs once per click, here, and not a
    // second time through onClick.
    override fun onItemClick(position: Int) = setSelectedPosition(position)

    /** Selects row [position]; -1 (or any position outside the list) selects nothing. */
    fun setSelectedPosition(position: Int) {
        if (position !in items.indices) return
        selected = position
        notifyDataSetChanged()
        onSelect(items[position])
    }
}
