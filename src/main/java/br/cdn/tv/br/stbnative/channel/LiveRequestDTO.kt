package br.cdn.tv.br.stbnative.channel

/**
 * Body of the live call.
 */
data class LiveRequestDTO(val id: Int)

// The stream of a channel: its HLS path (or the adaptive one when abr) and the stream token
data class LiveChildDTO(
    val abr: Boolean,
    val abrHls: String?,
    val hls: String?,
    val token: String?,
)

/**
 * child is present even on failure, because ChannelService fills an empty one.
 */
data class LiveResponseDTO(val success: Boolean, val child: LiveChildDTO)
