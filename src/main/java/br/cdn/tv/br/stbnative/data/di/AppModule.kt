/*
 * Wires the network and storage layer by hand. A Context yields the private "Storage" preferences,
 * which Config uses with that Context to resolve base URLs. Retrofit turns the API interfaces into
 * Gson-backed clients on those URLs, and the repository factories wrap the clients. Every client
 * shares one OkHttp client held by the object. Nothing else is cached, so each provide call builds
 * a fresh Retrofit instance or repository, which callers must keep themselves.
 */
package br.cdn.tv.br.stbnative.data.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.channel.ChannelClient
import br.cdn.tv.br.stbnative.data.remote.AuthApi
import br.cdn.tv.br.stbnative.data.remote.CategoryApi
import br.cdn.tv.br.stbnative.data.remote.ChannelApi
import br.cdn.tv.br.stbnative.data.remote.DRMApi
import br.cdn.tv.br.stbnative.data.remote.PasswordApi
import br.cdn.tv.br.stbnative.data.remote.ProvidersApi
import br.cdn.tv.br.stbnative.data.remote.VodApi
import br.cdn.tv.br.stbnative.data.repositories.AuthRepository
import br.cdn.tv.br.stbnative.data.repositories.CategoryRepository
import br.cdn.tv.br.stbnative.data.repositories.ChannelRepository
import br.cdn.tv.br.stbnative.data.repositories.DRMRepository
import br.cdn.tv.br.stbnative.data.repositories.PasswordRepository
import br.cdn.tv.br.stbnative.data.repositories.ProviderRepository
import br.cdn.tv.br.stbnative.util.Config
import br.cdn.tv.br.stbnative.utils.ResourceProvider
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AppModule {

    /**
     * Renaming this points the app at a different, empty preference file, losing stored values
     * such as "baseUrl".
     */
    private const val PREFS_NAME = "Storage"

    /**
     * Built once, on first access to AppModule, and shared by every client here, so its
     * interceptors and connection pool apply to all APIs.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(provideLoggingInterceptor())
        .addNetworkInterceptor(object : Interceptor {
            // As a network interceptor it runs after OkHttp has added its own default User-Agent,
            // so removing then adding replaces that default. Header names match
            // case-insensitively, so "user-agent" removes "User-Agent".
            override fun intercept(chain: Interceptor.Chain): Response =
                chain.proceed(
                    chain.request().newBuilder()
                        .removeHeader("user-agent")
                        .addHeader("User-Agent", "stbplayer/1.4.2")
                        .build()
                )
        })
        .build()

    /**
     * Reads BASE_URL from Config directly, so a "baseUrl" stored in preferences does not reach
     * auth calls. Retrofit rejects a base URL without a trailing slash.
     */
    fun provideAuthApi(
        sharedPreferences: SharedPreferences,
        context: Context
    ): AuthApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL))
        .build()
        .create(AuthApi::class.java)

    fun provideAuthRepository(api: AuthApi) = AuthRepository(api)

    // A stored base URL takes precedence over the configured one
    fun provideBaseUrl(
        sharedPreferences: SharedPreferences,
        context: Context
    ): String {
        val string = sharedPreferences.getString("baseUrl", "")
        // A missing key returns the "" default, so both an absent and a stored empty value fall
        // through to Config.
        return if (string.isNullOrEmpty()) {
            Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL)
        } else {
            string
        }
    }

    /**
     * The URL comes from the caller, so passing provideBaseUrl's result lets a stored override
     * reach category requests.
     */
    fun provideCategoryApi(baseUrl: String): CategoryApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(baseUrl)
        .build()
        .create(CategoryApi::class.java)

    fun provideCategoryRepository(categoryApi: CategoryApi) = CategoryRepository(categoryApi)

    /**
     * Builds a ChannelClient on the Config URL; the EPG variant below builds ChannelApi on a
     * caller-supplied URL instead.
     */
    fun provideChannelApi(
        sharedPreferences: SharedPreferences,
        context: Context
    ): ChannelClient = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL))
        .build()
        .create(ChannelClient::class.java)

    fun provideChannelApiEpg(baseUrl: String): ChannelApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(baseUrl)
        .build()
        .create(ChannelApi::class.java)

    fun provideChannelRepository(channelApi: ChannelApi) = ChannelRepository(channelApi)

    fun provideContext(application: Application): Context =
        application

    /**
     * The DRM, password and VOD clients follow the auth pattern, reading Config on every call and
     * ignoring the preference override.
     */
    fun provideDRMApi(
        sharedPreferences: SharedPreferences,
        context: Context
    ): DRMApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL))
        .build()
        .create(DRMApi::class.java)

    fun provideDRMRepository(drmApi: DRMApi) = DRMRepository(drmApi)

    fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // Level NONE makes it log nothing, so request and response bodies stay out of logs.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        return interceptor
    }

    fun providePassword(
        sharedPreferences: SharedPreferences,
        context: Context
    ): PasswordApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL))
        .build()
        .create(PasswordApi::class.java)

    fun providePasswordRepository(passwordApi: PasswordApi) = PasswordRepository(passwordApi)

    fun provideProviderRepository(providersApi: ProvidersApi) = ProviderRepository(providersApi)

    // Falls back to a default providers URL when none is configured
    fun provideProvidersApi(
        sharedPreferences: SharedPreferences,
        context: Context
    ): ProvidersApi {
        val providers = Config(context, sharedPreferences).get(PropertiesEnum.PROVIDERS)
        // Config is read on each call, so a changed PROVIDERS value applies from the next call. No
        // other client here has a fixed fallback address.
        val url = if (providers.isEmpty()) "https://s2.provider-host.example/123/" else providers
        return Retrofit.Builder()
            .client(
                okHttpClient
            )
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(url)
            .build()
            .create(ProvidersApi::class.java)
    }

    fun provideResourceProvider(context: Context) = ResourceProvider(context)

    /**
     * MODE_PRIVATE limits the file to this app; within a process Android returns the same instance
     * for a given name.
     */
    fun provideSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each call gives a new Editor whose changes are written only after apply or commit.
     */
    fun provideSharedPreferencesEditor(sharedPreferences: SharedPreferences): SharedPreferences.Editor =
        sharedPreferences.edit()

    fun provideVodApi(
        sharedPreferences: SharedPreferences,
        context: Context
    ): VodApi = Retrofit.Builder()
        .client(
            okHttpClient
        )
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(Config(context, sharedPreferences).get(PropertiesEnum.BASE_URL))
        .build()
        .create(VodApi::class.java)

}
