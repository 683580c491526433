/*
 * Hashes text to lowercase hex SHA-1, two digits per byte, so the 20 digest bytes always give 40
 * characters.
 */
package br.cdn.tv.br.stbnative.channel

import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AeSimpleSHA1 {
    // Lowercase hex of the text's SHA-1 digest
    @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class)
    fun SHA1(text: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(text.toByteArray(charset("UTF-8")))
            .joinToString("") { "%02x".format(it) }
}
