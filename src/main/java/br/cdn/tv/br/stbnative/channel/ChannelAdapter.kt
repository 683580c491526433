/*
 * Binds the given channels into drawer rows built by CategoryAdapter's factory. It marks the one
 * MainActivity says is playing and loads each logo through a callback.
 */
package br.cdn.tv.br.stbnative.channel

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.util.loadDrawableFromUrl

// The drawer's channel list adapter. An item shows the channel's number, name and logo (a mark
// before the playing one); a click hands the channel to clickListener.
class ChannelAdapter(
    val channels: List<ChannelData>,
    private val mainActivity: MainActivity,
    private val baseUrl: String,
    private val onFocus: (Int) -> Unit,
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {
    var clickListener: ChildClickListener? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(CategoryAdapter.menuItem(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = channels[position]
        /**
         * The mark compares names with MainActivity.playing, so channels sharing a name are all
         * marked; markPlaying rebinds every row to move it.
         */
        holder.text.text = (if (channel.name == mainActivity.playing) "\u25b6 " else "") + "${channel.number}  ${channel.name}"
        holder.text.compoundDrawablePadding = 16
        holder.text.setOnClickListener { clickListener?.onChildClick(holder.bindingAdapterPosition, channel) }
        holder.text.setOnFocusChangeListener { view, focused ->
            CategoryAdapter.highlight(view, focused)
            // Focus goes to onFocus, which MainActivity sets to RememberFocusedChannel so
            // focusedChannel follows the list.
            if (focused) onFocus(holder.bindingAdapterPosition)
        }
        /**
         * setCompoundDrawables draws by the drawable's bounds, so they are set to 48 by 48 pixels
         * first; a null drawable leaves the row without an icon.
         */
        loadDrawableFromUrl(mainActivity, baseUrl + channel.logo) { drawable ->
            drawable?.setBounds(0, 0, 48, 48)
            holder.text.setCompoundDrawables(drawable, null, null, null)
        }
    }

    override fun getItemCount() = channels.size
}
