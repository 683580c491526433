/*
 * Binds the category list into focusable drawer rows and reports clicks and focus back to
 * MainActivity. The companion's row factory and highlight are also used by ChannelAdapter, so both
 * lists look alike.
 */
package br.cdn.tv.br.stbnative.channel

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.channel.data.Categories

// The drawer's category list adapter. An item shows the category name; a click hands the category
// to clickListener.
class CategoryAdapter(
    private val categories: List<Categories>,
    private val baseUrl: String,
    private val mainActivity: MainActivity,
) : RecyclerView.Adapter<CategoryAdapter.Holder>() {
    var clickListener: CategoryClickListener? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(menuItem(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = categories[position]
        holder.text.text = category.name
        /**
         * bindingAdapterPosition is read at click time, so a rebound row reports where it is now;
         * it is NO_POSITION (-1) once the row has left the adapter.
         */
        holder.text.setOnClickListener { clickListener?.onClickCategory(holder.bindingAdapterPosition, category) }
        holder.text.setOnFocusChangeListener { view, focused ->
            highlight(view, focused)
            // Only gaining focus is recorded, so focusedCategory keeps the last focused row after
            // focus leaves the list.
            if (focused) mainActivity.focusedCategory = holder.bindingAdapterPosition
        }
    }

    override fun getItemCount() = categories.size

    companion object {
        // A focusable row of the drawer in white text; highlight marks the focused one
        fun menuItem(parent: ViewGroup) = TextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Padding is given in pixels, not dp, so rows look smaller on denser screens.
            setPadding(24, 12, 24, 12)
            textSize = 18f
            setTextColor(Color.WHITE)
            isFocusable = true
        }

        fun highlight(view: View, focused: Boolean) =
            view.setBackgroundColor(if (focused) Color.parseColor("#3A6EA5") else Color.TRANSPARENT)
    }
}
