package com.example.meshgolf.update

/** A value of the flat version manifest: a string or an integer. */
sealed interface JsonValue {
    data class Text(val value: String) : JsonValue
    data class Number(val value: Int) : JsonValue
}
