/*
 * Retrofit endpoint fetching the VOD catalogue in one response.
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.data.repositories.VodResponseDTO
import retrofit2.http.GET

interface VodApi {
    @GET("vod")
    suspend fun vod(): VodResponseDTO
}
