package com.example.meshgolf.data

import java.util.UUID

/** Supplies random UUID strings as ids. */
class UuidSource : IdSource {
    /**
     * Random UUIDs need no coordination between devices to stay distinct.
     */
    override fun nextId(): String = UUID.randomUUID().toString()
}
