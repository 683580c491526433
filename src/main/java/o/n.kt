// Short name kept from an optimised build: the callback the channel list adapter calls for the
// item that takes focus; the activity remembers its position.
package o

import br.cdn.tv.br.stbnative.MainActivity

@Suppress("ClassName")
class n(private val mainActivity: MainActivity, private val kind: Int) : (Int) -> Unit {
    override fun invoke(position: Int) {
        mainActivity.focusedChannel = position
    }
}
