/*
 * Callback run when a dialog's positive button is pressed.
 */
package br.cdn.tv.br.stbnative.channel.dialog

interface PositiveButtonCallBack {
    fun onPositiveButtonClick()
}
