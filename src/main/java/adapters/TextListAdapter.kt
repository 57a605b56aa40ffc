/*
 * Shared base of the plain text lists: each row is a styled TextView showing label(item), and
 * subclasses change the marked row through selected and the click through onItemClick.
 */
package adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zuapp.zuplay.oficial.R

/** A list of focusable text rows; a click hands the row's item on. The selected row is marked. */
open class TextListAdapter<T>(
    protected val items: List<T>,
    private val label: (T) -> String,
    private val onClick: (T) -> Unit
) : RecyclerView.Adapter<TextListAdapter.Holder>() {
    /**
     * -1 means no row is marked.
     */
    protected var selected = -1
    protected open val textSize = 18f

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(parent.context, null, 0, R.style.Item)
        /**
         * The parent must be a RecyclerView whose layout manager is already set, or this throws;
         * the manager turns the full-width, wrap-height params into its own kind.
         */
        text.layoutParams = (parent as RecyclerView).layoutManager!!.generateLayoutParams(
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        text.textSize = textSize
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = label(items[position])
        holder.text.isSelected = position == selected
        // The position is read at click time; it is -1 for a holder being removed, and onItemClick
        // ignores that.
        holder.text.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size

    protected open fun onItemClick(position: Int) {
        if (position in items.indices) onClick(items[position])
    }
}

class StringListAdapter(list: ArrayList<String>, onClick: (String) -> Unit) : TextListAdapter<String>(list, { it }, onClick)
