// Short name kept from an optimised build: posted after the channel list is rebuilt, it moves the
// focus back into the channel list, onto the position the activity remembers.
package o

import br.cdn.tv.br.stbnative.MainActivity

@Suppress("ClassName")
class d_2(private val mainActivity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        val list = mainActivity.binding.channelList
        list.findViewHolderForAdapterPosition(mainActivity.focusedChannel)?.itemView?.requestFocus() ?: list.requestFocus()
    }
}
