/*
 * Checks channel zapping and the restored-channel lookup in PlayerViewModel, and the cursor of
 * Epg. Both are built from hand-made data, not from the stub's lists.
 */
package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.AppTest
import br.cdn.tv.br.stbnative.channel.data.Epg
import br.cdn.tv.br.stbnative.channel.data.Program
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Date

class PlayerRulesTest : AppTest() {
    @Test
    fun zappingWrapsAtBothEndsAndTheRestoredChannelFallsBackToTheFirst() {
        val viewModel = PlayerViewModel(RuntimeEnvironment.getApplication())
        // This gives three channels with ids 1 to 3 at positions 0 to 2.
        viewModel.setChannels((1..3).map { ChannelData(it, "c$it", it, null, null, null, 0, emptyList()) }, "Todos")
        // Previous from position 0 wraps to the last index, 2. Next from 2 wraps back to 0.
        viewModel.previousChannel()
        assertEquals(2, viewModel.actualPosition)
        viewModel.nextChannel()
        assertEquals(0, viewModel.actualPosition)
        // The restored position is read from the stored channel id on each access. Id "2" maps to
        // index 1, and an unknown id such as "9" falls back to 0.
        pref.edit().putString("channel", "2").commit()
        assertEquals(1, viewModel.positionRestoredChannel)
        assertEquals("c2", viewModel.lastNameChannel)
        pref.edit().putString("channel", "9").commit()
        assertEquals(0, viewModel.positionRestoredChannel)
    }

    @Test
    fun guideCursorStaysInsideTheList() {
        // There are two programmes and the cursor starts at 0. Prev at 0 stays put, and two nexts
        // stop at index 1.
        val epg = Epg(1, listOf(Program(Date(0), Date(1), "a"), Program(Date(1), Date(2), "b")), 0)
        epg.prevProgram()
        assertEquals(0, epg.currentProgram)
        epg.nextProgram()
        epg.nextProgram()
        assertEquals(1, epg.currentProgram)
    }
}
