/*
 * Derives an AES-256 key from the session id and join code with PBKDF2-HMAC-SHA256. Packets are
 * then sealed and opened with AES-GCM, with the session id bound in as associated data. Each
 * packet is laid out as one version byte, a 12-byte random nonce, and the ciphertext followed by
 * its 16-byte tag. A malformed, wrong-version or unauthenticated packet surfaces as
 * MeshAuthenticationException.
 */
package com.example.meshgolf.mesh

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class MeshSessionCrypto(
    sessionId: String,
    joinCode: String,
    private val random: SecureRandom = SecureRandom()
) {
    private val key: SecretKey
    /**
     * The session id is trimmed, so ids that differ only in surrounding whitespace share the same
     * AAD and key.
     */
    private val associatedData = "$AAD_PREFIX${sessionId.trim()}".toByteArray(StandardCharsets.UTF_8)

    init {
        require(sessionId.isNotBlank()) { "Session ID is required" }
        require(joinCode.trim().length >= 4) { "Join code must contain at least four characters" }
        // The salt is a hash of the AAD, so it is fixed per session, and every device with the
        // same id and code derives the same key.
        val salt = MessageDigest.getInstance("SHA-256").digest(associatedData)
        // The join code is trimmed and uppercased, so codes entered with different letter case or
        // spacing still match.
        val spec = PBEKeySpec(joinCode.trim().uppercase().toCharArray(), salt, PBKDF2_ITERATIONS, KEY_BITS)
        key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.let {
            // Wipes the password characters held by the spec once the key bytes are derived.
            spec.clearPassword()
            SecretKeySpec(it, "AES")
        }
    }

    fun encrypt(plaintext: ByteArray): ByteArray {
        // A fresh random nonce is used for every packet, because GCM must not reuse a nonce under
        // the same key.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(associatedData)
        }
        return byteArrayOf(WIRE_VERSION) + nonce + cipher.doFinal(plaintext)
    }

    fun decrypt(packet: ByteArray): ByteArray {
        // The minimum valid length is 29 bytes: 1 version byte, 12 nonce bytes and a 16-byte tag.
        if (packet.size < 1 + NONCE_BYTES + TAG_BITS / 8 || packet[0] != WIRE_VERSION) {
            throw MeshAuthenticationException()
        }
        return try {
            val nonce = packet.copyOfRange(1, 1 + NONCE_BYTES)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
                updateAAD(associatedData)
            }
            cipher.doFinal(packet, 1 + NONCE_BYTES, packet.size - 1 - NONCE_BYTES)
        } catch (error: AEADBadTagException) {
            throw MeshAuthenticationException(error)
        } catch (error: IllegalArgumentException) {
            throw MeshAuthenticationException(error)
        }
    }

    companion object {
        private const val AAD_PREFIX = "mesh-golf/v1/"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val PBKDF2_ITERATIONS = 120_000
        private const val KEY_BITS = 256
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128
        private const val WIRE_VERSION = 1.toByte()
    }
}
