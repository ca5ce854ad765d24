/*
 * Functional interface returning one string identifier on each call.
 */
package com.example.meshgolf.data

fun interface IdSource {
    fun nextId(): String
}
