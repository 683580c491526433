package br.cdn.tv.br.stbnative.data.remote

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

// A programme of a guide; start and end in seconds since the epoch
data class ProgramDTO(val start: Long, val end: Long, val name: String?)

// The programme guide
interface ChannelApi {
    /**
     * A null token leaves the query parameter out, as Retrofit does for null query values.
     */
    @GET("guide/{guide}")
    suspend fun guide(
        @Path("guide") guide: String,
        @Query("token") token: String?,
        @Query("start") start: String,
        @Query("end") end: String,
    ): List<ProgramDTO>
}
