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

/** Decodes a stored value; on a decode failure reports the corruption and returns the fallback. */
fun <T> recoverStored(
    encoded: String?,
    fallback: T,
    onCorrupt: () -> Unit,
    decode: (String) -> T,
): T {
    // A missing value gives the fallback without reporting corruption.
    if (encoded == null) return fallback
    return try {
        decode(encoded)
    } catch (e: RuntimeException) {
        onCorrupt()
        fallback
    }
}
