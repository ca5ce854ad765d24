@file:JvmName("RoundStorageKt")

package com.example.meshgolf.data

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
