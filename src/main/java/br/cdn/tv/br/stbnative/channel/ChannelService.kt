package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.util.Config

// Asks the backend for a channel's stream; a failed call answers success = false
class ChannelService(private val config: Config) {
    suspend fun live(request: LiveRequestDTO): LiveResponseDTO =
        try {
            AppModule.provideChannelApi(config.pref, config.context).live(request)
        } catch (e: Exception) {
            // Any exception becomes success = false with an empty child, so check success before
            // reading child.
            LiveResponseDTO(false, LiveChildDTO(false, null, null, null))
        }
}
