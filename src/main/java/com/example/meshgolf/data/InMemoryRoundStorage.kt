/*
 * Holds the current round and history in memory; each save replaces both, and loads return them.
 */
package com.example.meshgolf.data

import com.example.meshgolf.model.RoundSnapshot

class InMemoryRoundStorage(
    current: RoundSnapshot? = null,
    history: List<RoundSnapshot> = emptyList(),
) : RoundStorage {
    private var currentValue: RoundSnapshot? = current
    private var historyValue: List<RoundSnapshot> = history.toList()

    override fun loadCurrent(): RoundSnapshot? = currentValue

    override fun loadHistory(): List<RoundSnapshot> = historyValue

    override fun save(current: RoundSnapshot?, history: List<RoundSnapshot>) {
        currentValue = current
        // Copying keeps later edits to the caller's list out of stored history.
        historyValue = history.toList()
    }
}
