/*
 * Wraps a single Context, exposed as a public read-only property.
 */
package br.cdn.tv.br.stbnative.utils

import android.content.Context

class ResourceProvider(val context: Context)
