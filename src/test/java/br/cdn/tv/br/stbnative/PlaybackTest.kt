/*
 * Exercises the player fragment: the reconnection dialog after a stream failure, with its
 * countdown, retry and cancel paths; the no-channel screen for an empty category; the poster of an
 * audio-only channel; and buildMediaItem with HLS, DASH and an unsupported path. Stub request
 * counts are taken before an action and compared after, to show which calls the app made.
 */
package br.cdn.tv.br.stbnative

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent.KEYCODE_ENTER
import android.widget.TextView
import androidx.media3.common.MediaItem
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubBackend
import java.time.Duration

class PlaybackTest : AppTest() {
    // A stream the stub refuses makes the player fail; the reconnection dialog opens
    private fun failPlayback(player: PlayerFragment): AlertDialog {
        // The previous dialog is remembered so that the wait below ends only on a new one, not on
        // one still showing from an earlier failure.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        // The failing item is loaded straight into the ExoPlayer, not through the fragment's own
        // channel start.
        player.exoPlayer!!.setMediaItem(MediaItem.fromUri(StubBackend.baseUrl + "live/101/index.m3u8?t=revoked"))
        player.exoPlayer!!.prepare()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !== shown && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun playbackErrorCountsDownToARetryThatCanBeTakenOrCancelled() {
        val (_, player) = startPlaying()
        var dialog = failPlayback(player)
        assertEquals("Vídeo interrompido", shadowOf(dialog).title)
        // After 1.5 s of countdown, the message still shows a single-digit count of seconds.
        runFor(1500)
        assertTrue(shadowOf(dialog).message.matches(Regex("Reiniciando o vídeo em [0-9] segundos")))
        // These counts are taken before the retry, so the wait below needs both a new POST /live
        // and a new playlist request for 101.
        var lives = received("POST /live")
        val playlists = received("/live/101/index.m3u8?ch=101")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { received("POST /live") > lives && received("/live/101/index.m3u8?ch=101") > playlists }
        assertTrue(player.exoPlayer!!.playWhenReady)

        dialog = failPlayback(player)
        lives = received("POST /live")
        // Ten seconds pass without touching the dialog. The countdown runs out by itself, a retry
        // posts to /live and the dialog is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        idleUntil { received("POST /live") > lives }
        assertFalse(dialog.isShowing)

        dialog = failPlayback(player)
        lives = received("POST /live")
        // Cancelling stops the retries, even with the network down
        shadowOf(player.requireContext().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        runFor(1500)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // No POST /live arrived after cancelling, so the countdown made no retry.
        assertEquals(lives, received("POST /live"))
    }

    @Test
    fun replayOnACategoryWithoutChannelsShowsTheNoChannelScreen() {
        val (activity, player) = startPlaying()
        press(activity, KEYCODE_ENTER)
        // Picks category row 3, the one without channels, then asks the fragment to restore a
        // channel from it.
        activity.binding.categoryList.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        player.restoreChannel()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is NoChannel }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        assertEquals("Nenhum canal disponível", (screen as TextView).text.toString())
    }

    @Test
    fun audioOnlyChannelShowsItsPoster() {
        val (_, player) = startPlaying(105)
        // The poster is fetched once, from /img/poster/105, for this radio channel.
        val radio = player.viewModel.getChannel(4).toChannelDTO()
        player.hasPoster(radio, true)
        idleUntil { player.exoView.defaultArtwork != null }
        assertEquals(1, received("GET /img/poster/105"))
        // With a poster, the player view gets 48 dp of top padding in pixels: 48 at density 1.0,
        // 96 at 2.0. Turning the poster off brings the left padding back to 0.
        assertEquals((48 * player.resources.displayMetrics.density).toInt(), player.exoView.paddingTop)
        player.hasPoster(radio, false)
        assertEquals(0, player.exoView.paddingLeft)
    }

    @Test
    fun buildMediaItemTakesHlsAndDashWithTheStubsLicence() {
        val (_, player) = startPlaying()
        val licence = StubBackend.baseUrl + "drm/widevine"
        // The licence stored at start-up under LICENSE_KEY is the stub's widevine endpoint.
        assertEquals(licence, pref.getString(PlayerFragment.LICENSE_KEY, null))
        val hls = player.buildMediaItem("tk", "/live/101/index.m3u8?ch=101").localConfiguration!!
        // baseUrl and the path are joined as they stand, so the path's leading slash follows
        // baseUrl's own. Because the path already has a query, the token is appended as &t=tk.
        assertEquals(StubBackend.baseUrl + "/live/101/index.m3u8?ch=101&t=tk", hls.uri.toString())
        assertEquals(licence, hls.drmConfiguration!!.licenseUri.toString())
        val dash = player.buildMediaItem("tk", "/dash/101/manifest.mpd?ch=101").localConfiguration!!
        assertTrue(dash.uri.toString().endsWith("manifest.mpd?ch=101&t=tk"))
        assertEquals(licence, dash.drmConfiguration!!.licenseUri.toString())
        // An .mp4 path, neither the HLS nor the DASH form, makes buildMediaItem throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { player.buildMediaItem("tk", "/vod/1.mp4?x=1") }
    }
}
