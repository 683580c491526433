/*
 * Forces every request passing through it to carry a fixed User-Agent, replacing whatever value
 * the request already had.
 */
package br.cdn.tv.br.stbnative.channel

import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .removeHeader("user-agent")
                .addHeader("User-Agent", "stbplayer/1.4.2")
                .build()
        )
}
