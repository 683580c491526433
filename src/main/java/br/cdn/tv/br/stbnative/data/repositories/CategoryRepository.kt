/*
 * Wraps the categories call in a Resource; MainActivity treats null data as empty.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.data.remote.CategoryApi
import br.cdn.tv.br.stbnative.utils.Resource

class CategoryRepository(private val categoryApi: CategoryApi) {
    suspend fun getCategories() = Resource.of { categoryApi.categories() }
}
