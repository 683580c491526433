package br.cdn.tv.br.stbnative.auth.renew

// The user's session data: the token, when it expires (ms) and its lifetime (s), and the user's settings
data class AuthRenewResponseDTO(
    val token: String?,
    val expire: Long,
    val lifetime: Long,
    val economic: Boolean,
    val parental: String?,
    val rating: Int,
)
