/*
 * Holds a listed channel and converts it to the player's ChannelDTO, turning a null name or guide
 * into an empty string and dropping the categories.
 */
package br.cdn.tv.br.stbnative.channel

// A channel as the backend lists it
data class ChannelData(
    val id: Int,
    val name: String?,
    val number: Int,
    val logo: String?,
    val poster: String?,
    val guide: String?,
    val rating: Int,
    val categories: List<Long>,
) {
    fun toChannelDTO() = ChannelDTO(id, name.orEmpty(), number, logo, poster, rating, guide.orEmpty())
}
