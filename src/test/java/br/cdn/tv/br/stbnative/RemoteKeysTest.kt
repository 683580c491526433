/*
 * Checks the remote keys while a channel plays. DOWN and UP change channel, at once when pressed
 * slowly and after a pause when pressed quickly. RIGHT and LEFT page the programme guide in the
 * overlay, and BACK hides it. Digits build a channel number that is taken on ENTER or on timeout
 * and dropped on BACK. Keys arrive both as key events and as local broadcasts.
 */
package br.cdn.tv.br.stbnative

import android.view.KeyEvent.KEYCODE_1
import android.view.KeyEvent.KEYCODE_2
import android.view.KeyEvent.KEYCODE_3
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RemoteKeysTest : AppTest() {
    @Test
    fun upAndDownZapAtOnceWhenSlowAndAfterAPauseWhenQuick() {
        val (activity, player) = startPlaying(101)
        val first = player.exoPlayer!!
        // DOWN from 101 moves to 105, the last channel, and the first player stops playing.
        press(activity, KEYCODE_DPAD_DOWN)
        idleUntil { received("/radio/105/index.m3u8") > 0 }
        assertFalse(first.isPlaying)
        assertEquals("105", pref.getString("channel", null))
        // More than a second passes, so the next UP is a slow press and zaps at once.
        runFor(1100)
        press(activity, KEYCODE_DPAD_UP)
        idleUntil { received("/live/101/index.m3u8") > 0 }
        // This second UP follows the first at once, so at first it only shows channel 2 in the
        // overlay. Subtracting " - " drops the separator from the first three texts before
        // comparing.
        press(activity, KEYCODE_DPAD_UP)
        assertEquals(listOf("2", "Canal Dois"), overlay(player).take(3) - " - ")
        runFor(800)
        // 800 ms later, 102 has still not been requested; the request comes only once the pause
        // runs out.
        assertEquals(0, received("/live/102/"))
        idleUntil { received("/live/102/index.m3u8") > 0 }
        assertEquals("102", pref.getString("channel", null))
    }

    @Test
    fun rightAndLeftBrowseTheGuideAndBackHidesTheOverlay() {
        pref.edit().putBoolean("languageChanged", true).commit()
        val (activity, player) = startPlaying(103)
        // A broadcast key is taken once, even after a language change
        broadcast(activity, KEYCODE_DPAD_RIGHT)
        runFor(100)
        // One RIGHT shows the next-programme header with its titles, though the key came only as a
        // broadcast.
        assertTrue(overlay(player).containsAll(listOf("A SEGUIR", "Clássicos", "Corujão")))
        press(activity, KEYCODE_DPAD_RIGHT)
        assertTrue(overlay(player).contains("Clássicos"))
        press(activity, KEYCODE_DPAD_LEFT)
        assertTrue(overlay(player).containsAll(listOf("AO VIVO AGORA", "Cinema Nacional", "Clássicos")))
        press(activity, KEYCODE_BACK)
        assertEquals(emptyList<String>(), overlay(player))
        broadcast(activity, KEYCODE_DPAD_DOWN)
        idleUntil { received("/live/102/index.m3u8") > 0 }
        runFor(1500)
        assertEquals("102", pref.getString("channel", null))
    }

    @Test
    fun channelNumberEndsWithEnterTimeoutOrBack() {
        val (activity, player) = startPlaying()
        val number = player.requireView().findViewById<TextView>(R.id.channel_number_switch)
        // The digits show in the number box. No channel 12 exists, so once the entry times out the
        // box hides and a toast says so.
        press(activity, KEYCODE_1, KEYCODE_2)
        assertEquals("12", number.text.toString())
        runFor(5300)
        assertEquals(View.GONE, number.visibility)
        assertEquals("Canal não existe", ShadowToast.getTextOfLatestToast())
        // 3 then ENTER takes channel 103 at once, without waiting for the timeout.
        press(activity, KEYCODE_3, KEYCODE_ENTER)
        assertEquals(View.GONE, number.visibility)
        idleUntil { received("/live/103/index.m3u8") > 0 }
        assertEquals("103", pref.getString("channel", null))
        runFor(5300)
        press(activity, KEYCODE_1, KEYCODE_BACK)
        assertEquals(View.GONE, number.visibility)
        runFor(5300)
        // BACK dropped the last entry and 103 needed no toast, so the toast for 12 is the only one
        // shown.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
