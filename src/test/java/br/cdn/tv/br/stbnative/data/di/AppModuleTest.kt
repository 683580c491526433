/*
 * Checks AppModule's network setup against the stub backend: one User-Agent on every request, the
 * base URL taken from preferences, and the default for the providers API. Reflection reads the
 * shared client and the Retrofit instance behind each service.
 */
package br.cdn.tv.br.stbnative.data.di

import br.cdn.tv.br.stbnative.AppTest
import br.cdn.tv.br.stbnative.channel.UserAgentInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import stubs.StubBackend
import java.lang.reflect.Proxy

class AppModuleTest : AppTest() {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * A Retrofit service is a dynamic proxy. Its invocation handler is an inner class whose this$0
     * field holds the Retrofit that built it, and that Retrofit's base URL is returned.
     */
    private fun baseUrlOf(api: Any): String {
        val handler = Proxy.getInvocationHandler(api)
        val retrofit = handler.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(handler)
        return (retrofit as Retrofit).baseUrl().toString()
    }

    @Test
    fun everyRequestReachesTheServerWithOneUserAgent() {
        // get(null) only works because okHttpClient is a static field.
        val shared = AppModule::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.get(null)
        val own = OkHttpClient.Builder().addInterceptor(UserAgentInterceptor()).build()
        // Both raw calls set a different user-agent, with a lowercase header name. The interceptor
        // must replace it, so all three recorded requests carry the same single value.
        for (client in listOf(shared as OkHttpClient, own)) {
            val request = Request.Builder().url(StubBackend.baseUrl + "categories").header("user-agent", "other/1.0").build()
            client.newCall(request).execute().close()
        }
        await { AppModule.provideCategoryApi(AppModule.provideBaseUrl(pref, context)).categories() }
        assertEquals(List(3) { "GET /categories UA=[stbplayer/1.4.2]" }, StubBackend.requests)
    }

    @Test
    fun baseUrlPrefersAStoredOneAndFallsBackWhenMissingOrEmpty() {
        // With no stored value, the result equals the stub's URL, which the stub reads from
        // BASE_URL in config.properties.
        assertEquals(StubBackend.baseUrl, AppModule.provideBaseUrl(pref, context))
        // An empty stored value counts as missing.
        pref.edit().putString("baseUrl", "").commit()
        assertEquals(StubBackend.baseUrl, AppModule.provideBaseUrl(pref, context))
        pref.edit().putString("baseUrl", StubBackend.baseUrl + "alt/").commit()
        assertEquals(StubBackend.baseUrl + "alt/", AppModule.provideBaseUrl(pref, context))
        // The stub answers 404 for /alt/categories, so the failure is swallowed. Only the recorded
        // path matters.
        await { runCatching { AppModule.provideCategoryApi(AppModule.provideBaseUrl(pref, context)).categories() } }
        assertEquals(listOf("GET /alt/categories UA=[stbplayer/1.4.2]"), StubBackend.requests)
    }

    @Test
    fun providersApiTakesItsDefaultOnlyWhenProvidersIsEmpty() {
        assertEquals("https://s2.provider-host.example/123/", baseUrlOf(AppModule.provideProvidersApi(pref, context)))
        pref.edit().putString("PROVIDERS", StubBackend.baseUrl + "providers/").commit()
        assertEquals(StubBackend.baseUrl + "providers/", baseUrlOf(AppModule.provideProvidersApi(pref, context)))
        // A blank value is not empty, so it is used as the base URL, and Retrofit rejects it with
        // IllegalArgumentException.
        pref.edit().putString("PROVIDERS", " ").commit()
        assertThrows(IllegalArgumentException::class.java) { AppModule.provideProvidersApi(pref, context) }
    }
}
