/*
 * Raised for malformed manifest JSON; the parser's messages include the character offset.
 */
package com.example.meshgolf.update

class ManifestFormatException(message: String, cause: Throwable? = null) :
    IllegalArgumentException(message, cause)
