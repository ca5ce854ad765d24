/*
 * Raw par and yards text for one hole; valid() needs par 3–5 and positive yards.
 */
package com.example.meshgolf.ui.setup

internal data class HoleInput(val par: String = "4", val yards: String = "350") {
    fun valid() = (par.toIntOrNull() in 3..5) && ((yards.toIntOrNull() ?: 0) > 0)
}
