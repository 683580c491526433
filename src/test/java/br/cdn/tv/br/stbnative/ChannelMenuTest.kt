/*
 * Drives the side menu of a running app: opening it with ENTER, picking categories and channels by
 * clicking their rows, letting it close itself after idling, and closing it with BACK before the
 * exit prompt. Each test starts from startPlaying, so a channel is already playing when the keys
 * arrive.
 */
package br.cdn.tv.br.stbnative

import android.os.Looper
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_ENTER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ChannelMenuTest : AppTest() {
    /**
     * Reads the shown, non-empty texts of the channel rows, depth first.
     */
    private fun MainActivity.channels() = texts(binding.channelList)

    /**
     * Clicks a category row and then a channel row, by adapter position, each followed by 300 ms
     * of clock. A row that is not laid out makes the !! throw.
     */
    private fun MainActivity.pick(category: Int? = null, channel: Int? = null) {
        category?.let { binding.categoryList.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        runFor(300)
        channel?.let { binding.channelList.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        runFor(300)
    }

    @Test
    fun menuFiltersByCategoryPlaysThePickedChannelAndRestoresItsListWhenFocusStops() {
        val (activity, player) = startPlaying(101)
        press(activity, KEYCODE_ENTER)
        runFor(300)
        assertTrue(activity.isDrawerOpen())
        assertEquals("Todos", activity.binding.menuTitle.text.toString())
        // Only the first entry, channel 101, carries the leading mark for the playing channel.
        assertEquals(listOf("\u25b6 1  Canal Um", "2  Canal Dois", "3  Cine Três", "4  Noite Adulta", "5  Rádio Cinco"), activity.channels())
        // Category row 1, then channel row 1 within it. The assertions that follow show this is
        // channel 102.
        activity.pick(category = 1, channel = 1)
        assertFalse(activity.isDrawerOpen())
        idleUntil { received("/live/102/index.m3u8") > 0 }
        assertEquals("102", pref.getString("channel", null))

        press(activity, KEYCODE_ENTER)
        activity.pick(category = 2)
        assertEquals("Filmes", activity.binding.menuTitle.text.toString())
        assertEquals(listOf("3  Cine Três", "4  Noite Adulta"), activity.channels())
        // Lets MainActivity.IDLE_MS pass with the menu left on Filmes. After it, the drawer is
        // closed, and both the title and the view model's list are back on Notícias, the category
        // of the playing channel, not the one browsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.IDLE_MS))
        runFor(700)
        assertFalse(activity.isDrawerOpen())
        assertEquals("Notícias", activity.binding.menuTitle.text.toString())
        assertEquals("Notícias" to listOf(101, 102), player.viewModel.channelList.value.let { it.first to it.second.map { c -> c.id } })
        activity.binding.root.openDrawer(android.view.Gravity.START, false)
        runFor(300)
        // Reopened, the list shows that category's two channels, with the mark now on 102.
        assertEquals(listOf("1  Canal Um", "\u25b6 2  Canal Dois"), activity.channels())
    }

    @Test
    fun backClosesTheMenuThenAsksForASecondBackToExit() {
        val (activity, _) = startPlaying()
        press(activity, KEYCODE_ENTER)
        assertTrue(activity.isDrawerOpen())
        press(activity, KEYCODE_BACK)
        assertFalse(activity.isDrawerOpen())
        // The first BACK only closes the menu; no exit prompt shows yet.
        assertFalse(texts(activity.window.decorView).contains("Pressione VOLTAR novamente para sair"))
        press(activity, KEYCODE_BACK)
        runFor(300)
        assertTrue(texts(activity.window.decorView).contains("Pressione VOLTAR novamente para sair"))
        assertFalse(activity.isFinishing)
        // Over 2.2 s after the prompt, a further BACK still leaves the activity running.
        runFor(2200)
        press(activity, KEYCODE_BACK)
        assertFalse(activity.isFinishing)
    }
}
