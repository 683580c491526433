/*
 * Holds the providers API; it exposes no calls of its own.
 */
package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.data.remote.ProvidersApi

class ProviderRepository(val providersApi: ProvidersApi)
