package br.cdn.tv.br.stbnative.channel.components

import android.app.AlertDialog
import android.content.Context

// An alert with a positive and a negative button, each running its action
class CustomTvAlertDialog(
    context: Context,
    title: String,
    message: String,
    positiveLabel: String,
    negativeLabel: String,
    onPositive: () -> Unit,
    onNegative: () -> Unit,
) : AlertDialog(context) {
    init {
        setTitle(title)
        setMessage(message)
        // AlertDialog dismisses itself after either button's action runs.
        setButton(BUTTON_POSITIVE, positiveLabel) { _, _ -> onPositive() }
        setButton(BUTTON_NEGATIVE, negativeLabel) { _, _ -> onNegative() }
    }
}
