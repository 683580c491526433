package br.cdn.tv.br.stbnative.utils.config

// Keys of the app's properties file (assets/config.properties)
enum class PropertiesEnum {
    /**
     * Config looks each constant up by its name, so renaming one changes the key read from the
     * file and the preferences.
     */
    BASE_URL,
    LASTCHAN,
    PROVIDERS,
}
