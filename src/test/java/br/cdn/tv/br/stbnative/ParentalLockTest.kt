/*
 * Moving up from channel 103 must open a titled password dialog, with no request for channel 104's
 * stream while it shows. A wrong password keeps the dialog open with an error message. The right
 * one closes it, marks adult content unlocked and lets 104's playlist be requested.
 */
package br.cdn.tv.br.stbnative

import android.app.AlertDialog
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ParentalLockTest : AppTest() {
    /**
     * Depth-first search for the first EditText below a view, or null. It finds the password box
     * inside the dialog's view tree.
     */
    private fun field(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun adultChannelPlaysOnlyAfterTheRightPassword() {
        val (activity, player) = startPlaying(103)
        press(activity, KEYCODE_DPAD_UP)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Conteúdo restrito", shadowOf(dialog).title)
        // The stub has received nothing for channel 104 while the dialog is open.
        assertEquals(0, received("/live/104/"))
        val password = field(dialog.window!!.decorView)!!
        password.setText("0000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("Senha incorreta. Tente novamente.", shadowOf(dialog).message)
        password.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(player.viewModel.unlockedAdultContent.value)
        idleUntil { received("/live/104/index.m3u8") > 0 }
    }
}
