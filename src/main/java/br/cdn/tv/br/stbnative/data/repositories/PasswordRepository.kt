/*
 * Fetches the adult password digest for a refresh token, returning only its string inside a
 * Resource.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.data.remote.PasswordApi
import br.cdn.tv.br.stbnative.utils.Resource

class PasswordRepository(private val passwordApi: PasswordApi) {
    suspend fun getParpass(rtoken: String) = Resource.of { passwordApi.parpass(rtoken).password }
}
