package br.cdn.tv.br.stbnative.util

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.util.Properties

/**
 * The app's settings from assets/config.properties. A value stored in the preferences under the
 * key's name takes the place of the file's.
 */
class Config(val context: Context, val pref: SharedPreferences) {
    /**
     * A stored value wins even when empty; a key absent from both sources gives an empty string.
     */
    fun get(key: PropertiesEnum): String =
        pref.getString(key.name, null) ?: properties(context).getProperty(key.name, "")

    companion object {
        private var loaded: Properties? = null

        // The file is read once per process and shared by every Config; if opening it throws,
        // loaded stays null and the next get tries again.
        private fun properties(context: Context): Properties =
            loaded ?: Properties().apply {
                context.assets.open("config.properties").use { load(it) }
                loaded = this
            }
    }
}
