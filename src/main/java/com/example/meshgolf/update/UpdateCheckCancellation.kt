/*
 * Returned by a check; calling cancel stops further state delivery.
 */
package com.example.meshgolf.update

fun interface UpdateCheckCancellation {
    fun cancel()
}
