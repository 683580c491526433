/*
 * Drives the whole app against the stub backend to check four start-up paths: a stored session
 * resuming its channel, pause and resume, a fresh sign-in, and a stored language. Each test
 * launches the activity and waits until the expected requests reach the stub. It then checks the
 * player position, the overlay, the UI state and the stored preferences.
 */
package br.cdn.tv.br.stbnative

import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.widget.EditText
import android.widget.TextView
import br.cdn.tv.br.stbnative.auth.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class StartTest : AppTest() {
    @Test
    fun storedSessionPlaysTheStoredChannelWithItsOverlayAndVodSplits() {
        // The stored channel 103 is expected at index 2 of the loaded channel list.
        val (activity, player) = startPlaying(103)
        assertEquals(2, player.viewModel.actualPosition)
        // The stub hands out a stream token on POST /live and serves the playlist and segments
        // only with it. More than two hits under /live/103/ therefore means segments were fetched
        // after the playlist.
        assertTrue(received("POST /live") > 0 && received("GET /live/103/index.m3u8?ch=103&t=") > 0 && received("/live/103/") > 2)
        assertTrue(overlay(player).containsAll(listOf("3", "Cine Três")))
        assertFalse(activity.supportActionBar!!.isShowing)
        // The VOD splits keep the backend's order. The text view shows them joined by newlines.
        assertEquals(listOf("Filmes sob demanda", "Séries"), activity.vodSplitsData.map { it.name })
        assertEquals("Filmes sob demanda\nSéries", activity.binding.vodList.text.toString())
    }

    @Test
    fun resumeAfterAPauseReplaysAndTakesKeysAgain() {
        val (activity, player) = startPlaying(103)
        // This baseline lets the wait below prove that resuming asked for a new stream token,
        // instead of counting requests made before the pause.
        val lives = received("POST /live")
        launched.last().pause().resume()
        idleUntil { player.exoPlayer?.isPlaying == true && received("POST /live") > lives }
        broadcast(activity, KEYCODE_DPAD_RIGHT)
        // This gives the broadcast key time to be handled before the overlay is read.
        runFor(100)
        assertTrue(overlay(player).contains("Clássicos"))
        // DOWN from channel 103 must zap to 102. Only the new playlist request shows that it did.
        press(activity, KEYCODE_DPAD_DOWN)
        idleUntil { received("/live/102/index.m3u8") > 0 }
    }

    @Test
    fun freshInstallSignsInThroughTheLoginScreen() {
        val activity = launch()
        val login = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LoginFragment
        val view = login.requireView()
        val message = view.findViewById<TextView>(R.id.login_message)
        view.findViewById<EditText>(R.id.login_user).setText("assinante")
        // An empty password is rejected at once without a request, so the message is asserted with
        // no wait.
        view.findViewById<TextView>(R.id.login_button).performClick()
        assertEquals("Preencha o usuário e a senha", message.text.toString())
        view.findViewById<EditText>(R.id.login_password).setText("errada")
        // A wrong password goes to the stub, which answers success false. The message only changes
        // after that reply, hence the wait.
        view.findViewById<TextView>(R.id.login_button).performClick()
        idleUntil { message.text.toString() == "Usuário ou senha inválidos" }
        view.findViewById<EditText>(R.id.login_password).setText("senha123")
        view.findViewById<TextView>(R.id.login_button).performClick()
        idleUntil { received("/live/101/index.m3u8") > 0 }
        // A successful sign-in stores the user name, the refresh token and the session data, whose
        // JSON includes the token. With no stored channel, playback starts on 101.
        assertEquals("assinante", pref.getString("userName", null))
        assertTrue(pref.getString("rtoken", "")!!.isNotEmpty() && pref.getString("userData", "")!!.contains("token"))
        assertEquals("101", pref.getString("channel", null))
    }

    @Test
    fun storedLanguageIsApplied() {
        // commit() writes synchronously, so the value is in place before start-up reads it.
        pref.edit().putString("SELECTED_LANGUAGE", "en").commit()
        val (activity, _) = startPlaying()
        assertEquals("en", Locale.getDefault().language)
        assertEquals("en", activity.applicationContext.resources.configuration.locales[0].language)
    }
}
