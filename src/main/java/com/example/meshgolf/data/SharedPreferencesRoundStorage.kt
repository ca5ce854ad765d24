/*
 * Stores the active round and the history as two encoded strings in SharedPreferences and decodes
 * each one on load through recoverStored, so an undecodable entry is deleted and replaced by null
 * or an empty list. save writes both keys in one editor, removes the current key when no round is
 * active, and commits with apply, which writes asynchronously.
 */
package com.example.meshgolf.data

import android.content.SharedPreferences

import com.example.meshgolf.model.RoundSnapshot

/** SharedPreferences adapter. A corrupt entry is removed and the fallback is used. */
class SharedPreferencesRoundStorage(
    private val preferences: SharedPreferences,
) : RoundStorage {
    override fun loadCurrent(): RoundSnapshot? = recoverStored(
        encoded = preferences.getString(KEY_CURRENT, null),
        fallback = null,
        onCorrupt = { remove(KEY_CURRENT) },
        decode = RoundCodec::decode,
    )

    override fun loadHistory(): List<RoundSnapshot> = recoverStored(
        encoded = preferences.getString(KEY_HISTORY, null),
        fallback = emptyList(),
        onCorrupt = { remove(KEY_HISTORY) },
        decode = RoundArchiveCodec::decode,
    )

    override fun save(current: RoundSnapshot?, history: List<RoundSnapshot>) {
        preferences.edit().apply {
            current?.let { putString(KEY_CURRENT, RoundCodec.encode(it)) }
                ?: remove(KEY_CURRENT)
            putString(KEY_HISTORY, RoundArchiveCodec.encode(history))
        }.apply()
    }
    private fun remove(key: String) = preferences.edit().remove(key).apply()

    private companion object {
        // Stored rounds are found only under these exact keys.
        const val KEY_CURRENT = "mesh_golf_current_round_v1"
        const val KEY_HISTORY = "mesh_golf_round_history_v1"
    }
}
