package com.example.meshgolf.ui.setup

/**
 * Handicap is held as a String defaulting to "0"; nothing here validates it.
 */
private data class PlayerInput(
    val name: String = "",
    val handicap: String = "0",
    val team: String = ""
)
