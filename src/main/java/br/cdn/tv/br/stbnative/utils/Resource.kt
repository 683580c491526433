package br.cdn.tv.br.stbnative.utils

// The outcome of a backend call: data on success, a message on error
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String?): Resource<T> = Resource(Status.ERROR, null, message)

        /** Runs a backend call, turning an exception into an error. */
        suspend fun <T> of(call: suspend () -> T): Resource<T> =
            try {
                // Only Exception is caught, so an Error still propagates; a CancellationException
                // is an Exception and also becomes an error.
                success(call())
            } catch (e: Exception) {
                error(e.message)
            }
    }
}
