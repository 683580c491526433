package br.cdn.tv.br.stbnative.channel.data

import java.util.Date

data class Program(val start: Date, val finish: Date, val name: String?)

// A channel's guide; currentProgram is the programme the overlay shows
class Epg(val id: Int, val programsList: List<Program>, var currentProgram: Int) {
    fun nextProgram() {
        // Stops at the last programme. With an empty list it stays at 0.
        if (currentProgram < programsList.size - 1) currentProgram++
    }

    fun prevProgram() {
        // Stops at the first programme.
        if (currentProgram > 0) currentProgram--
    }
}
