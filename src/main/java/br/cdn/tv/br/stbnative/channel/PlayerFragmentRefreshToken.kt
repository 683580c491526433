package br.cdn.tv.br.stbnative.channel

import android.util.Log
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.delay

// Renews the token after the delay and schedules the next renewal at a tenth of the new lifetime
suspend fun PlayerFragment.refreshToken(timeInMilli: Long) {
    delay(timeInMilli)
    val authService = AuthService(requireContext(), pref)
    val resource = authService.refreshToken(rtoken)
    when (resource.status) {
        Status.SUCCESS -> {
            // Lifetime is scaled by 1000 into milliseconds to match now().time.
            val lifetime = resource.data?.lifetime?.times(1000)
            token = resource.data?.token
            economicMode = resource.data?.economic!!
            expire = now().time + lifetime!!
            // The next wait is a tenth of the lifetime: 3600 becomes 3,600,000 ms, so renewal runs
            // again after 360,000 ms.
            tokenRenewTime = (expire - now().time) / 10
            refreshToken(tokenRenewTime)
            Log.i(
                PlayerFragment.TAG,
                "USER AGENT 1.4.2"
            )
        }

        else -> {
            // A failed renewal is tried again after the last wait, so one error does not end renewal
            refreshToken(tokenRenewTime)
            Log.i(
                PlayerFragment.TAG,
                "Não conseguiu renovar o token ${resource.message}"
            )
        }
    }
}
