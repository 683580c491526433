package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.MainActivity

// The callback the channel list adapter calls for the item that takes focus; the activity
// remembers its position.
class RememberFocusedChannel(private val mainActivity: MainActivity) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Not range-checked. The adapter passes bindingAdapterPosition.
        mainActivity.focusedChannel = position
    }
}
