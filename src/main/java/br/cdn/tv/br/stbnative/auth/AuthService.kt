/*
 * Renews the session through an auth repository built fresh on each call. renewToken reads the
 * stored refresh token, gets a Resource from refreshToken and calls exactly one of its two
 * callbacks.
 */
package br.cdn.tv.br.stbnative.auth

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status

// Renews the session token with the stored refresh token
class AuthService(private val context: Context, private val pref: SharedPreferences) {
    suspend fun refreshToken(rtoken: String): Resource<AuthRenewResponseDTO> =
        AppModule.provideAuthRepository(AppModule.provideAuthApi(pref, context)).renew(rtoken)

    suspend fun renewToken(
        onSuccess: (AuthRenewResponseDTO) -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        // A missing refresh token is sent as an empty string instead of skipping the call.
        val resource = refreshToken(pref.getString("rtoken", "") ?: "")
        if (resource.status == Status.SUCCESS) {
            // On SUCCESS the data is asserted non-null.
            onSuccess(resource.data!!)
        } else {
            onFailure(Exception(resource.message))
        }
    }
}
