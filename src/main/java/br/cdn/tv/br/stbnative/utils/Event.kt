package br.cdn.tv.br.stbnative.utils

// A remote-control key released while the player shows, posted on EventBus
data class Event(val keyCode: Int)
