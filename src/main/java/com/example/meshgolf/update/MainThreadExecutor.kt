package com.example.meshgolf.update

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** Delivers update state to the UI through Android's main looper. */
internal object MainThreadExecutor : Executor {
    /**
     * Created on first use, so a handler is built only once work is posted from another thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun execute(command: Runnable) {
        // Runs inline when already on the main thread, so no message is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run()
        } else {
            handler.post(command)
        }
    }
}
