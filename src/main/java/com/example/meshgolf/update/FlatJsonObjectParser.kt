/*
 * Parses one flat JSON object, whose values may only be strings or Int numbers, into a map that
 * keeps key insertion order. Anything else ends in ManifestFormatException. Every read helper
 * shares a single cursor over the source: each starts where the previous one stopped and moves
 * past what it consumed. Because of that, a second parse call on the same instance starts at the
 * end and fails.
 */
package com.example.meshgolf.update

/** Minimal strict parser for the exact flat JSON values required by [UpdateManifestParser]. */
internal class FlatJsonObjectParser(private val source: String) {
    /**
     * Index of the next unread character; fail includes it in the message so errors point at the
     * offending position.
     */
    private var cursor = 0

    fun parse(): Map<String, JsonValue> {
        skipWhitespace()
        expect('{')
        val result = LinkedHashMap<String, JsonValue>()
        skipWhitespace()
        if (consume('}')) return finish(result)

        while (true) {
            skipWhitespace()
            val key = readString()
            skipWhitespace()
            expect(':')
            skipWhitespace()
            // A value is a string when it opens with a quote and an integer otherwise, so true,
            // null, arrays, nested objects and fractions all fail; for example 1.5 reads 1, then
            // expect(',') rejects the dot.
            val value = if (peek() == '"') JsonValue.Text(readString()) else JsonValue.Number(readInt())
            // LinkedHashMap.put returns the earlier value, so a repeated key is rejected rather
            // than silently overwriting the first.
            if (result.put(key, value) != null) fail("Duplicate field: $key")

            skipWhitespace()
            if (consume('}')) break
            expect(',')
        }
        return finish(result)
    }

    private fun finish(result: Map<String, JsonValue>): Map<String, JsonValue> {
        skipWhitespace()
        // Rejects trailing text, such as a second object after the closing brace.
        if (cursor != source.length) fail("Unexpected content after JSON object")
        return result
    }

    private fun readString(): String {
        expect('"')
        val output = StringBuilder()
        while (cursor < source.length) {
            val character = source[cursor++]
            if (character == '"') return output.toString()
            if (character == '\\') {
                output.append(readEscape())
            } else {
                // Raw characters below U+0020 are not allowed inside JSON strings and must arrive
                // escaped.
                if (character.code < 0x20) fail("Unescaped control character in string")
                output.append(character)
            }
        }
        fail("Unterminated string")
    }

    private fun readEscape(): Char {
        if (cursor >= source.length) fail("Unterminated escape sequence")
        return when (val escaped = source[cursor++]) {
            '"', '\\', '/' -> escaped
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            'u' -> readUnicodeEscape()
            else -> fail("Invalid escape sequence")
        }
    }

    private fun readUnicodeEscape(): Char {
        // Exactly four hex digits must follow. Each escape yields one UTF-16 code unit, so a
        // surrogate pair arrives as two consecutive escapes that are appended side by side.
        if (cursor + 4 > source.length) fail("Invalid Unicode escape")
        val hex = source.substring(cursor, cursor + 4)
        val codeUnit = hex.toIntOrNull(16) ?: fail("Invalid Unicode escape")
        cursor += 4
        return codeUnit.toChar()
    }

    private fun readInt(): Int {
        val start = cursor
        if (peek() == '-') cursor++
        val digitStart = cursor
        while (peek()?.isDigit() == true) cursor++
        if (cursor == digitStart) fail("Expected string or integer")
        val token = source.substring(start, cursor)
        val unsigned = token.removePrefix("-")
        // Follows JSON number syntax: 0 and -0 pass, while 007 and -01 fail.
        if (unsigned.length > 1 && unsigned.startsWith('0')) fail("Integer cannot have a leading zero")
        // Digit runs beyond Int range, such as 3000000000, pass the scan but fail here.
        return token.toIntOrNull() ?: fail("Integer is out of range")
    }

    private fun expect(expected: Char) {
        if (!consume(expected)) fail("Expected '$expected'")
    }

    private fun consume(expected: Char): Boolean {
        if (peek() != expected) return false
        cursor++
        return true
    }

    private fun peek(): Char? = source.getOrNull(cursor)

    private fun skipWhitespace() {
        // peek returns null at the end of input, which is not in the set, so the loop stops there.
        while (peek() in JSON_WHITESPACE) cursor++
    }

    private fun fail(message: String): Nothing {
        // The Nothing return type lets callers use fail inside elvis and when branches.
        throw ManifestFormatException("$message at character $cursor")
    }

    private companion object {
        val JSON_WHITESPACE = setOf(' ', '\t', '\r', '\n')
    }
}
