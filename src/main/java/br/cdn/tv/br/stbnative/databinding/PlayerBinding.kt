/*
 * Inflates the player layout and finds, by id, the player view, the error text, the progress bar,
 * the overlay container and the channel-number text. Callers decide whether the root is also added
 * to the given parent.
 */
package br.cdn.tv.br.stbnative.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import br.cdn.tv.br.stbnative.R

// View binding of res/layout/player.xml, written in the shape of a generated one
class PlayerBinding private constructor(
    val root: RelativeLayout,
    val playerView: PlayerView,
    val errorText: TextView,
    val progressBar: ProgressBar,
    val overlayContainer: RelativeLayout,
    val channelNumberSwitch: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PlayerBinding {
            // Passing the parent lets it supply the root's layout params. Attaching is left to the
            // next line.
            val root = inflater.inflate(R.layout.player, parent, false) as RelativeLayout
            // A null parent means nothing is added, even when attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return PlayerBinding(
                root,
                root.findViewById(R.id.player_view),
                root.findViewById(R.id.error_text),
                root.findViewById(R.id.progress_bar),
                root.findViewById(R.id.overlay_container),
                root.findViewById(R.id.channel_number_switch),
            )
        }
    }
}
