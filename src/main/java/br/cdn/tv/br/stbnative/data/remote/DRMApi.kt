/*
 * Retrofit endpoint fetching a license string for DRM playback.
 */
package br.cdn.tv.br.stbnative.data.remote

import retrofit2.http.GET

data class LicenseDTO(val license: String)

interface DRMApi {
    @GET("drm/license")
    suspend fun license(): LicenseDTO
}
