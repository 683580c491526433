package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.channel.data.Epg

// A channel as the player shows it, with its guide once loaded
data class ChannelDTO(
    val id: Int,
    val name: String,
    val number: Int,
    val logo: String?,
    val poster: String?,
    val rating: Int?,
    val guide: String,
    var epg: Epg? = null,
) {
    // A null guide keeps the one already attached
    fun addEpg(epg: Epg?) {
        if (epg != null) this.epg = epg
    }

    /**
     * A null rating becomes 0. Categories are not carried, so the list is empty.
     */
    fun toChannelData() = ChannelData(id, name, number, logo, poster, guide, rating ?: 0, emptyList())
}
