package com.example.meshgolf.data

import com.example.meshgolf.model.RoundSnapshot

/** Loads and saves the active round and the archived round history. */
interface RoundStorage {
    fun loadCurrent(): RoundSnapshot?
    fun loadHistory(): List<RoundSnapshot>
    /**
     * A null current means no round is active. The history is always passed in full.
     */
    fun save(current: RoundSnapshot?, history: List<RoundSnapshot>)
}
