/*
 * Declares the VOD answer as a success flag with an optional child, which holds an optional list
 * of splits. VodService asks the VOD API for that answer and passes it, or a failure value, to a
 * callback.
 */
package br.cdn.tv.br.stbnative.data.repositories

import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.util.Config

@Suppress("ClassName")
data class split(val id: Int, val name: String)

data class VodChildDTO(val splits: List<split>?)

data class VodResponseDTO(val success: Boolean, val child: VodChildDTO?)

// Fetches the VOD splits and hands the answer on; a failed call answers success = false
class VodService(private val config: Config, private val pref: SharedPreferences) {
    suspend fun collectDynamicVod(onResult: (VodResponseDTO) -> Unit) {
        val response = try {
            AppModule.provideVodApi(pref, config.context).vod()
        } catch (e: Exception) {
            // The try also covers getting the API from AppModule, so an exception there lands here
            // too, and onResult is still reached.
            VodResponseDTO(false, null)
        }
        onResult(response)
    }
}
