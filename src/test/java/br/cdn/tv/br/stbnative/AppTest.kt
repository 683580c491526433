package br.cdn.tv.br.stbnative

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.Player
import br.cdn.tv.br.stbnative.channel.ChannelPlayerBroadcastReceiver
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.data.di.AppModule
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubBackend
import java.time.Duration

// Runs the app under Robolectric against the stub backend
@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
abstract class AppTest {
    /**
     * Runs once per test, because JUnit creates a new instance for each test method.
     */
    init {
        StubBackend.start()
        // Cleared so that received() counts only this test's requests.
        StubBackend.requests.clear()
        // Lifecycle keeps the first Application in a static factory; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Every controller from launch(), so that finish() can end each one.
     */
    val launched = mutableListOf<ActivityController<MainActivity>>()

    // Ends each activity, so that no player of one test runs on in the next
    @After
    fun finish() = launched.forEach { it.pause().stop().destroy() }

    /**
     * A getter, so each use reads the preferences of the current test's Application.
     */
    val pref get() = AppModule.provideSharedPreferences(RuntimeEnvironment.getApplication())

    // Lets the main looper and the clock run until the condition holds (network answers arrive on it)
    fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        // The deadline is in real time, because idleFor only moves Robolectric's clock while the
        // stub answers on real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The sleep gives those threads real time to deliver before the looper is idled.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
        }
        // Listing the stub's requests shows how far the app got before the wait ran out.
        fail("condition not reached in $timeoutMs ms; the stub received:\n" + StubBackend.requests.joinToString("\n"))
    }

    // Runs a backend call off the main thread, whose looper delivers Retrofit's answers
    fun <T> await(call: suspend () -> T): T {
        // Runs on IO, so this thread stays free to idle the main looper; getCompleted rethrows any
        // exception from the call.
        val result = GlobalScope.async(Dispatchers.IO) { call() }
        idleUntil { result.isCompleted }
        return result.getCompleted()
    }

    /**
     * Counts by substring, so "/live/102/" also matches "/live/102/index.m3u8".
     */
    fun received(part: String) = StubBackend.requests.toList().count { part in it }

    // Lets the clock run on by ms, no faster than real time
    fun runFor(ms: Long) = repeat((ms / 20).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    // Signs in at the stub and stores the session as the login screen does
    fun storeSession(channelId: Int? = null) {
        // commit writes at once, so the activity launched next reads the session; a null channelId
        // stores no channel.
        val answer = StubBackend.login("assinante", "senha123")
        pref.edit().putString("rtoken", answer["rtoken"] as String).putString("userName", "assinante")
            .putString("userData", Gson().toJson(answer["data"])).putString("channel", channelId?.toString()).commit()
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { launched.add(it) }.setup().get()

    fun player(activity: MainActivity): PlayerFragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? PlayerFragment

    // Starts with a stored session and waits until the channel plays with its guide loaded and the
    // start-up timers have run
    fun startPlaying(channelId: Int = 101): Pair<MainActivity, PlayerFragment> {
        storeSession(channelId)
        val activity = launch()
        // Waits for both a ready player and the guide of the requested channel, because they
        // arrive separately.
        idleUntil {
            val player = player(activity)
            player?.exoPlayer?.playbackState == Player.STATE_READY &&
                player.viewModel.currentEPG.value.id == channelId
        }
        // The second after start-up lets the app's start-up timers run before the test begins.
        runFor(1000)
        return activity to player(activity)!!
    }

    fun press(activity: MainActivity, vararg codes: Int) {
        for (code in codes) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // Idling after each key lets its posted work run before the next key arrives.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // A key can also come as a local CHANNEL_PLAYER broadcast
    fun broadcast(activity: MainActivity, key: Int) = LocalBroadcastManager.getInstance(activity)
        .sendBroadcast(Intent("CHANNEL_PLAYER").putExtra(ChannelPlayerBroadcastReceiver.KEY_CODE, key))

    // The overlay's texts while it shows, else empty
    fun overlay(player: PlayerFragment): List<String> {
        val container = player.requireView().findViewById<ViewGroup>(R.id.overlay_container)
        val view = container.getChildAt(0)
        return if (view.visibility == View.VISIBLE) texts(view) else emptyList()
    }

    /**
     * Only shown, non-empty TextViews, depth-first in child order.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
