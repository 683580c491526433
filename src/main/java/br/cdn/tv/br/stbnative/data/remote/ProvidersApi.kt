/*
 * An interface with no endpoints, held by ProviderRepository.
 */
package br.cdn.tv.br.stbnative.data.remote

interface ProvidersApi
