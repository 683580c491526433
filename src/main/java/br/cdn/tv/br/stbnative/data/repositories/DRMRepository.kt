/*
 * Fetches the license and returns just its string inside a Resource.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.data.remote.DRMApi
import br.cdn.tv.br.stbnative.utils.Resource

class DRMRepository(private val drmApi: DRMApi) {
    suspend fun getLicense() = Resource.of { drmApi.license().license }
}
