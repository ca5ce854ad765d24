/*
 * Runs the manifest fetch, parse and policy evaluation on a background executor, then passes each
 * resulting UpdateState to a callback executor. check reports Checking first, then one final
 * state: either the evaluated policy result or an Error carrying the exception message. Each check
 * has its own cancelled flag, which is read on the callback thread at delivery time, so cancelling
 * the returned handle suppresses later callbacks.
 */
package com.example.meshgolf.update

import java.io.Closeable
import java.net.URI
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches the update manifest without blocking callers on network or parsing work. Callbacks are
 * delivered on [callbackExecutor], normally the Android main executor.
 */
class UpdateChecker private constructor(
    private val backgroundExecutor: ExecutorService,
    private val callbackExecutor: Executor,
    private val httpClient: UpdateHttpClient = UpdateHttpClient(),
) : Closeable {
    /**
     * The default uses a single background thread, so overlapping checks run one after another.
     */
    constructor() : this(Executors.newSingleThreadExecutor(), MainThreadExecutor)

    constructor(backgroundExecutor: ExecutorService, callbackExecutor: Executor) :
        this(backgroundExecutor, callbackExecutor, UpdateHttpClient())

    fun check(installedVersionCode: Int, onState: (UpdateState) -> Unit): UpdateCheckCancellation {
        require(installedVersionCode > 0) { "Installed version code must be positive" }

        val cancelled = AtomicBoolean(false)
        // The flag is read when the callback runs, not when it is queued, so a state posted just
        // before cancel is still dropped.
        val deliver: (UpdateState) -> Unit = { state ->
            callbackExecutor.execute {
                if (!cancelled.get()) {
                    onState(state)
                }
            }
        }

        // With MainThreadExecutor, a caller on the main thread receives Checking synchronously,
        // before check returns.
        deliver(UpdateState.Checking)

        val future = backgroundExecutor.submit {
            val state = try {
                val json = httpClient.fetch(ENDPOINT)
                UpdatePolicy.evaluate(
                    installedVersionCode = installedVersionCode,
                    manifest = UpdateManifestParser.parse(json),
                )
            } catch (error: Exception) {
                // Any Exception, including ManifestFormatException and the client's IOException,
                // becomes an Error state instead of escaping the task.
                UpdateState.Error(error.message ?: "Unable to check for updates")
            }
            deliver(state)
        }

        return UpdateCheckCancellation {
            // compareAndSet makes repeated cancel calls harmless; only the first one interrupts
            // the running task.
            if (cancelled.compareAndSet(false, true)) {
                future.cancel(true)
            }
        }
    }

    override fun close() {
        // After shutdownNow, submit throws RejectedExecutionException, so check must not be called
        // once the checker is closed.
        backgroundExecutor.shutdownNow()
    }

    companion object {
        val ENDPOINT: URI = URI("https://updates.meshgolf.example/version.json")
    }
}
