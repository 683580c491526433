/*
 * Gives player fragments shared preferences, fetched on first use because requireContext fails
 * before the fragment is attached.
 */
package br.cdn.tv.br.stbnative.channel

import android.content.SharedPreferences
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.data.di.AppModule

abstract class BasePlayerFragment : Fragment() {
    val pref: SharedPreferences by lazy { AppModule.provideSharedPreferences(requireContext()) }
}
