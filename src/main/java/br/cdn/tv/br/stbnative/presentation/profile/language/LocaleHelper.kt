package br.cdn.tv.br.stbnative.presentation.profile.language

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    // Makes lang the default locale and the locale of the context's resources
    @Suppress("DEPRECATION")
    fun applyLocale(context: Context, lang: String) {
        // lang is taken as a language code, such as "pt" or "en".
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // Only this context's resources change; views already inflated keep their texts until they
        // are created again.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
