/*
 * Holds four sample players, each built from an id, a display name and a number.
 */
package com.example.meshgolf.model

object ConceptPlayers {
    val friends = listOf(
        Player("olafur", "Olafur", 12),
        Player("anna", "Anna", 18),
        Player("jon", "Jon", 9),
        Player("sara", "Sara", 15),
    )
}
