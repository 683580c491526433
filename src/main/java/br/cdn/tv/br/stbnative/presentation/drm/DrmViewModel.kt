/*
 * Asks the DRM repository for a licence inside the view model's scope. Only when the status is
 * SUCCESS is the returned data written to the shared preferences; an error leaves any earlier
 * stored value in place.
 */
package br.cdn.tv.br.stbnative.presentation.drm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.launch

// Fetches the DRM licence URL and stores it under PlayerFragment.LICENSE_KEY
class DrmViewModel(application: Application) : AndroidViewModel(application) {
    private val pref = AppModule.provideSharedPreferences(application)

    fun getLicense() {
        viewModelScope.launch {
            // The API and the repository are requested from AppModule again on every call.
            val resource = AppModule.provideDRMRepository(AppModule.provideDRMApi(pref, getApplication())).getLicense()
            if (resource.status == Status.SUCCESS) {
                pref.edit().putString(PlayerFragment.LICENSE_KEY, resource.data).apply()
            }
        }
    }
}
