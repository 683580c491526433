package br.cdn.tv.br.stbnative

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import br.cdn.tv.br.stbnative.auth.LoginFragment
import com.google.android.material.R as MaterialR
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start command's driver (./start KEY...): launches MainActivity under Robolectric against the
 * stub backend, signs in with the stub's user, presses the keys in order (UP DOWN LEFT RIGHT OK MENU
 * BACK 0-9, or 3s to wait three seconds) and prints what a viewer sees after each step. Arrows move
 * the focus in the open menu as the device does.
 */
class StartScript : AppTest() {
    /**
     * Toasts already printed, so that each toast is printed once.
     */
    private var toasts = 0

    @Test
    fun run() {
        val activity = launch()
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? LoginFragment)?.let {
            show("login screen", activity)
            it.requireView().findViewById<EditText>(R.id.login_user).setText("assinante")
            it.requireView().findViewById<EditText>(R.id.login_password).setText("senha123")
            it.requireView().findViewById<TextView>(R.id.login_button).performClick()
        }
        // Waits for real playback, not just a ready state.
        idleUntil { player(activity)?.exoPlayer?.isPlaying == true }
        runFor(1000)
        show("start", activity)
        // Keys come from the "keys" system property, separated by spaces.
        for (key in System.getProperty("keys", "").split(" ").filter { it.isNotBlank() }) {
            // Any key ending in s is a wait, for example "3s" waits 3000 ms.
            if (key.endsWith("s")) {
                runFor(key.dropLast(1).toLong() * 1000)
            } else {
                val name = mapOf("UP" to "DPAD_UP", "DOWN" to "DPAD_DOWN", "LEFT" to "DPAD_LEFT", "RIGHT" to "DPAD_RIGHT", "OK" to "DPAD_CENTER")
                press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + (name[key] ?: key)))
                // The device moves the focus in the open menu; Robolectric's key dispatch does not
                val direction = mapOf("UP" to View.FOCUS_UP, "DOWN" to View.FOCUS_DOWN, "LEFT" to View.FOCUS_LEFT, "RIGHT" to View.FOCUS_RIGHT)[key]
                val focused = activity.window.decorView.findFocus()
                // Focus is moved only while the menu is open.
                if (activity.isDrawerOpen() && direction != null) focused?.focusSearch(direction)?.requestFocus()
                runFor(300)
            }
            show(key, activity)
        }
    }

    private fun show(step: String, activity: MainActivity) {
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        // At most six texts of the screen are printed.
        println("== $step: ${screen?.javaClass?.simpleName} ${screen?.view?.let { texts(it).take(6) }.orEmpty()}")
        player(activity)?.let { player ->
            println("   overlay: ${overlay(player).filter { it.trim() != "-" }}")
            println("   playing: ${pref.getString("channel", "")} ${player.exoPlayer?.currentMediaItem?.localConfiguration?.uri ?: ""}")
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            // -1 and -2 are the positive and negative buttons; empty labels are left out.
            val buttons = listOf(-1, -2).mapNotNull { b -> it.getButton(b)?.text?.takeIf { t -> t.isNotEmpty() } }
            println("   dialog: ${shadowOf(it).title} / ${shadowOf(it).message} $buttons")
        }
        // Prints a toast only when a new one has shown since the last step.
        if (ShadowToast.shownToastCount() > toasts) println("   toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        activity.findViewById<TextView>(MaterialR.id.snackbar_text)?.let { println("   snackbar: ${it.text}") }
        if (activity.isDrawerOpen()) {
            val focus = (activity.window.decorView.findFocus() as? TextView)?.text ?: ""
            // The VOD list text is printed line by line.
            println("   menu: ${activity.binding.menuTitle.text} | ${texts(activity.binding.categoryList)} | ${texts(activity.binding.channelList)} | ${activity.binding.vodList.text.lines()} | focus: $focus")
        }
    }
}
