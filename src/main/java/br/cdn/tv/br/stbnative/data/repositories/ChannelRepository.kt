package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.channel.data.Program
import br.cdn.tv.br.stbnative.data.remote.ChannelApi
import br.cdn.tv.br.stbnative.utils.Resource
import java.util.Date

class ChannelRepository(private val channelApi: ChannelApi) {
    // The guide's programmes between start and end (seconds since the epoch)
    suspend fun getGuide(guide: String, token: String?, start: String, end: String) = Resource.of {
        // Long seconds times 1000 give Date milliseconds: start 90 becomes Date(90000).
        channelApi.guide(guide, token, start, end).map { Program(Date(it.start * 1000), Date(it.end * 1000), it.name) }
    }
}
