/*
 * Writes any object as a Gson JSON string under a key and reads it back into the given class.
 * Reading gives null when the key holds no value.
 */
package br.cdn.tv.br.stbnative.utils

import android.content.SharedPreferences
import com.google.gson.Gson

// Stores objects in SharedPreferences as JSON
object PrefUtil {
    private val gson = Gson()

    fun saveObjectToSharedPreferences(sharedPreferences: SharedPreferences, key: String, obj: Any?) {
        sharedPreferences.edit().putString(key, gson.toJson(obj)).apply()
    }

    fun <T> getObjectFromSharedPreferences(pref: SharedPreferences, key: String, type: Class<T>): T? =
        pref.getString(key, null)?.let { gson.fromJson(it, type) }
}
