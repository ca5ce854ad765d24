/*
 * Downloads the manifest text with HttpURLConnection and follows redirects by hand, so each hop's
 * URL passes through UpdatePolicy.requireHttpsUrl. fetch keeps opening connections until it gets a
 * 200 response, whose body readLimited reads under a size cap. Any other status, a missing
 * Location header, too many hops or an oversized body ends in IOException.
 */
package com.example.meshgolf.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Small, dependency-free HTTPS client for the single public version manifest. */
class UpdateHttpClient(
    private val connectTimeoutMillis: Int = 5_000,
    private val readTimeoutMillis: Int = 5_000,
) {
    fun fetch(initialUri: URI): String {
        var current = UpdatePolicy.requireHttpsUrl(initialUri.toString(), "update endpoint")
        // Makes at most MAX_REDIRECTS + 1 = 4 requests: redirectCount runs from 0 to 3, so three
        // redirects are followed and a fourth redirect response throws.
        repeat(MAX_REDIRECTS + 1) { redirectCount ->
            val connection = current.toURL().openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = connectTimeoutMillis
                connection.readTimeout = readTimeoutMillis
                // Automatic redirects are turned off so that every hop goes through the URL check
                // in the redirect branch below.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "MeshGolf-Android")

                when (val status = connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> return connection.readLimited()
                    in REDIRECT_CODES -> {
                        if (redirectCount == MAX_REDIRECTS) throw IOException("Too many redirects")
                        val location = connection.getHeaderField("Location")
                            ?: throw IOException("Redirect response has no Location header")
                        // Location may be relative, so it is resolved against the current URI
                        // first; for example /v2/version.json keeps the current host. The result
                        // is then checked again.
                        current = UpdatePolicy.requireHttpsUrl(
                            current.resolve(location).toString(),
                            "redirect URL",
                        )
                    }
                    else -> throw IOException("Update server returned HTTP $status")
                }
            } finally {
                // Runs on return and on throw, so each hop's connection is released.
                connection.disconnect()
            }
        }
        // Satisfies the String return type after the loop.
        throw IOException("Too many redirects")
    }

    private fun HttpURLConnection.readLimited(): String {
        // contentLengthLong is -1 when the server sends no length, so this check only catches
        // bodies declared too large; the loop below covers the rest.
        if (contentLengthLong > MAX_BYTES) throw IOException("Update response is too large")
        return inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            val output = StringBuilder()
            val buffer = CharArray(2_048)
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) break
                output.appendRange(buffer, 0, read)
                // The cap is compared with the count of decoded characters after each chunk of up
                // to 2,048, so reading stops within one chunk after passing 65,536.
                if (output.length > MAX_BYTES) throw IOException("Update response is too large")
            }
            output.toString()
        }
    }

    private companion object {
        const val MAX_BYTES = 64 * 1024
        const val MAX_REDIRECTS = 3
        /**
         * Every code in this set is handled the same way: a new GET request goes to the resolved
         * Location.
         */
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
        )
    }
}
