/*
 * Builds each auth request body from plain arguments and wraps the call in Resource.of, so callers
 * get a Resource rather than the raw response.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.auth.LoginRequestDTO
import br.cdn.tv.br.stbnative.auth.RenewRequestDTO
import br.cdn.tv.br.stbnative.data.remote.AuthApi
import br.cdn.tv.br.stbnative.utils.Resource

class AuthRepository(private val api: AuthApi) {
    suspend fun login(user: String, password: String) = Resource.of { api.login(LoginRequestDTO(user, password)) }

    suspend fun renew(rtoken: String) = Resource.of { api.renew(RenewRequestDTO(rtoken)) }
}
