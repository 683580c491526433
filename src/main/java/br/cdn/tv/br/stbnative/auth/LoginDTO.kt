/*
 * Request and response bodies of the auth calls; a login response carries the refresh token and
 * the session data.
 */
package br.cdn.tv.br.stbnative.auth

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO

data class LoginRequestDTO(val user: String, val password: String)

data class LoginResponseDTO(val success: Boolean, val rtoken: String?, val data: AuthRenewResponseDTO?)

data class RenewRequestDTO(val rtoken: String)
