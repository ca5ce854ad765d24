package com.example.meshgolf.data

import com.example.meshgolf.model.RoundSnapshot
import java.util.Base64

object RoundArchiveCodec {
    // One round per line, each line the Base64 of the round's UTF-8 encoded form.
    fun encode(rounds: List<RoundSnapshot>): String {
        // Basic Base64 never emits newlines, so no round can break the line framing.
        return rounds.joinToString("\n") { round ->
            Base64.getEncoder().encodeToString(RoundCodec.encode(round).toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Blank lines are skipped, so empty input gives no rounds.
     */
    fun decode(encoded: String): List<RoundSnapshot> {
        return encoded
            .lineSequence()
            .filter { it.isNotBlank() }
            .map { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
            .map(RoundCodec::decode)
            .toList()
    }
}
