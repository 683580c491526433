/*
 * Retrofit endpoint listing the categories the drawer shows.
 */
package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.channel.data.Categories
import retrofit2.http.GET

interface CategoryApi {
    @GET("categories")
    suspend fun categories(): List<Categories>
}
