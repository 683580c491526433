// Short name kept from an optimised build: returns the Activity behind a Context
package A1

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Suppress("ClassName")
object e {
    // Unwraps ContextWrappers until an Activity is found, or null
    fun a(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
