package br.cdn.tv.br.stbnative.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

// The adult password as its SHA-1 hex digest
data class ParpassDTO(val password: String)

interface PasswordApi {
    /**
     * The refresh token goes as a query parameter.
     */
    @GET("parpass")
    suspend fun parpass(@Query("rtoken") rtoken: String): ParpassDTO
}
