/*
 * Retrofit endpoints for the channel list and for requesting a channel's live stream.
 */
package br.cdn.tv.br.stbnative.channel

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ChannelClient {
    @GET("channels")
    suspend fun channels(): List<ChannelData>

    @POST("live")
    suspend fun live(@Body request: LiveRequestDTO): LiveResponseDTO
}
