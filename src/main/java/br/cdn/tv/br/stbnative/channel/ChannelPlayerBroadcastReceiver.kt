package br.cdn.tv.br.stbnative.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import br.cdn.tv.br.stbnative.utils.Event
import org.greenrobot.eventbus.EventBus

// Hands the key code of a local CHANNEL_PLAYER broadcast to the player as an Event
class ChannelPlayerBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the extra posts KEYCODE_UNKNOWN.
        EventBus.getDefault().post(Event(intent.getIntExtra(KEY_CODE, KeyEvent.KEYCODE_UNKNOWN)))
    }

    companion object {
        /**
         * Senders must use this extra name for the key code.
         */
        const val KEY_CODE = "keyCode"
    }
}
