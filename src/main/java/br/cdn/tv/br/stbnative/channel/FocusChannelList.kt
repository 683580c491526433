package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.MainActivity

// Posted after the channel list is rebuilt, it moves the focus back into the channel list, onto
// the position the activity remembers.
class FocusChannelList(private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        val list = mainActivity.binding.channelList
        // The holder is null when the row is not laid out. Then the list itself takes focus.
        list.findViewHolderForAdapterPosition(mainActivity.focusedChannel)?.itemView?.requestFocus() ?: list.requestFocus()
    }
}
