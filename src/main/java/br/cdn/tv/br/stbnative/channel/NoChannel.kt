/*
 * Builds its view in code rather than from a layout: one white, centred text saying there are no
 * channels.
 */
package br.cdn.tv.br.stbnative.channel

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.R

// Shown instead of the player when the channel list is empty
class NoChannel : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            setText(R.string.no_channels)
            setTextColor(Color.WHITE)
            // Size set this way is in scaled pixels, so it follows the user's font-size setting.
            textSize = 24f
            gravity = Gravity.CENTER
        }
}
