/*
 * A golfer, rejected at construction when id, name or given team id is blank or handicap falls
 * outside 0 to 54.
 */
package com.example.meshgolf.model

data class Player(
    val id: String,
    val displayName: String,
    val handicap: Int,
    val teamId: String? = null
) {
    init {
        require(id.isNotBlank()) { "Player id cannot be blank" }
        require(displayName.isNotBlank()) { "Player name cannot be blank" }
        require(handicap in 0..54) { "Handicap must be between 0 and 54" }
        if (teamId != null) {
            require(teamId.isNotBlank()) { "Team id cannot be blank" }
        }
    }

    /**
     * Players without a team score as a team of one under their own id.
     */
    val scoringTeamId: String
        get() = teamId ?: id
}
