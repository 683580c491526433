// Short name kept from an optimised build: the drawer's channel list adapter. An item shows the
// channel's number, name and logo (a mark before the playing one); a click hands the channel to i.
package y

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.channel.ChannelData
import br.cdn.tv.br.stbnative.channel.ChildClickListener
import br.cdn.tv.br.stbnative.util.loadDrawableFromUrl

@Suppress("ClassName")
class j_2(
    val channels: List<ChannelData>,
    private val mainActivity: MainActivity,
    private val baseUrl: String,
    private val onFocus: (Int) -> Unit,
) : RecyclerView.Adapter<j_2.Holder>() {
    var i: ChildClickListener? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(d_2.menuItem(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = channels[position]
        holder.text.text = (if (channel.name == mainActivity.playing) "\u25b6 " else "") + "${channel.number}  ${channel.name}"
        holder.text.compoundDrawablePadding = 16
        holder.text.setOnClickListener { i?.onChildClick(holder.bindingAdapterPosition, channel) }
        holder.text.setOnFocusChangeListener { view, focused ->
            d_2.highlight(view, focused)
            if (focused) onFocus(holder.bindingAdapterPosition)
        }
        loadDrawableFromUrl(mainActivity, baseUrl + channel.logo) { drawable ->
            drawable?.setBounds(0, 0, 48, 48)
            holder.text.setCompoundDrawables(drawable, null, null, null)
        }
    }

    override fun getItemCount() = channels.size
}
