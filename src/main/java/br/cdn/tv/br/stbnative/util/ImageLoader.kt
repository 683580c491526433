package br.cdn.tv.br.stbnative.util

import android.content.Context
import android.graphics.drawable.Drawable
import coil.imageLoader
import coil.request.ImageRequest

// Loads an image with Coil and hands it to onLoaded, or null when it fails
fun loadDrawableFromUrl(context: Context, url: String, onLoaded: (Drawable?) -> Unit) {
    // Load errors never throw to the caller; they reach onLoaded as null.
    val request = ImageRequest.Builder(context)
        .data(url)
        .target(
            onSuccess = { onLoaded(it) },
            onError = { onLoaded(null) },
        )
        .build()
    context.imageLoader.enqueue(request)
}
