/*
 * A category's id and the name shown in the drawer.
 */
package br.cdn.tv.br.stbnative.channel.data

data class Categories(val id: Int, val name: String)
