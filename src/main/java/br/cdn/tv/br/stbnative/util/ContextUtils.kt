package br.cdn.tv.br.stbnative.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

// Finds the Activity behind a Context
object ContextUtils {
    // Unwraps ContextWrappers until an Activity is found, or null
    fun getActivity(context: Context?): Activity? {
        var current = context
        // A null or plain Context is not a ContextWrapper, so the loop ends with null; an Activity
        // is itself a ContextWrapper, which is why it is checked inside the loop.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
