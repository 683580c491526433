/*
 * Covers the player's session handling against the stub. It checks token renewal through the view
 * model and through the fragment's refreshToken extension, imported as renewAfter, including the
 * retry after a failed renewal. It also checks what checkTokenExpire does when the token nears its
 * end with and without a renewal, renewal from the dialog's positive button, and clearSession
 * leading to the login screen.
 */
package br.cdn.tv.br.stbnative

import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.refreshToken as renewAfter
import br.cdn.tv.br.stbnative.utils.PrefUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.math.abs

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class SessionTest : AppTest() {
    /**
     * Reads the stored user data back as AuthRenewResponseDTO. The !! fails the test when the key
     * holds nothing.
     */
    private fun userData() = PrefUtil.getObjectFromSharedPreferences(pref, "userData", AuthRenewResponseDTO::class.java)!!

    @Test
    fun tokenRenewsThroughTheViewModelAndTheFragmentExtension() {
        val (_, player) = startPlaying()
        val stored = userData().token
        // The view model renews with the stored refresh token; the wait ends once the stored token
        // changes.
        player.viewModel.refreshToken(pref.getString("rtoken", "")!!)
        idleUntil { userData().token != stored }

        val token = player.token
        // await runs the extension on an IO thread while the main looper is idled, so Retrofit's
        // answer can arrive.
        await { player.renewAfter(0) }
        assertNotEquals(token, player.token)
        // The stub's token lasts an hour, so expire is about now + 3,600,000 ms. The next renewal
        // is set at about 360,000 ms, a tenth of that. Both must hold within 5 s.
        assertTrue(abs(player.expire - System.currentTimeMillis() - 3600_000) < 5000)
        assertTrue(abs(player.tokenRenewTime - 360_000) < 5000)

        // With a refresh token the stub refuses, the renewal leaves the token unchanged.
        // tokenRenewTime is set to 200 before the call.
        player.rtoken = "revoked"
        player.tokenRenewTime = 200
        val kept = player.token
        val renewals = received("/auth/renew")
        await { player.renewAfter(0) }
        assertEquals(kept, player.token)
        // A failed renewal schedules the next one
        idleUntil { received("/auth/renew") > renewals + 1 }
    }

    @Test
    fun checkTokenExpireRestartsAsksOrReplays() {
        val (activity, player) = startPlaying()
        // Sets expire 500 ms ahead and runs the check. When renewed, the token changes 100 ms
        // later, as a renewal would, before the clock runs 800 ms, past the expiry.
        fun expireSoon(renewed: Boolean) {
            player.expire = System.currentTimeMillis() + 500
            player.checkTokenExpire()
            Thread.sleep(100)
            if (renewed) player.token = "renewed-" + player.token
            runFor(800)
        }
        expireSoon(renewed = false)
        // With the token unchanged at expiry, the check starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        player.economicMode = true
        // In economic mode, a changed token leads to the still-watching question. Answering yes
        // replays, seen as a new POST /live.
        expireSoon(renewed = true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Você ainda está assistindo?", shadowOf(dialog).message)
        var lives = received("POST /live")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { received("POST /live") > lives }

        player.economicMode = false
        lives = received("POST /live")
        // Outside economic mode, the same case replays with no question asked.
        expireSoon(renewed = true)
        idleUntil { received("POST /live") > lives }
    }

    @Test
    fun positiveButtonRenewsTheStoredUserData() {
        val (_, player) = startPlaying()
        // Stores user data with token old and rating 0. The positive button's renewal writes the
        // stub's answer back, whose rating is 16.
        PrefUtil.saveObjectToSharedPreferences(pref, "userData", userData().copy(token = "old", rating = 0))
        player.onPositiveButtonClick()
        idleUntil { userData().token != "old" }
        assertEquals(16, userData().rating)
    }

    @Test
    fun clearSessionOpensTheLoginScreen() {
        val (activity, player) = startPlaying()
        // Launched on Dispatchers.Main, so it runs while idleUntil idles the main looper.
        // Afterwards rtoken is gone from the preferences.
        GlobalScope.launch(Dispatchers.Main) { player.clearSession() }
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LoginFragment }
        assertNull(pref.getString("rtoken", null))
    }
}
