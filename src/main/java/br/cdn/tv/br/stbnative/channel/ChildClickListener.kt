/*
 * Receives a clicked channel row's current adapter position and its channel.
 */
package br.cdn.tv.br.stbnative.channel

interface ChildClickListener {
    fun onChildClick(position: Int, model: ChannelData?)
}
