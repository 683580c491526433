/*
 * Receives the clicked row's current adapter position and its category.
 */
package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.channel.data.Categories

interface CategoryClickListener {
    fun onClickCategory(position: Int, model: Categories?)
}
