/*
 * Retrofit endpoints for signing in with user and password and for renewing the session with a
 * refresh token, each sending its request object as the body.
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.auth.LoginRequestDTO
import br.cdn.tv.br.stbnative.auth.LoginResponseDTO
import br.cdn.tv.br.stbnative.auth.RenewRequestDTO
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequestDTO): LoginResponseDTO

    @POST("auth/renew")
    suspend fun renew(@Body request: RenewRequestDTO): AuthRenewResponseDTO
}
