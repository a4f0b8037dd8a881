/*
 * Creates one closeable model lazily and runs each use of it under the object's lock. prewarm
 * builds the model early on a daemon thread. close releases it and makes later withModel calls
 * throw.
 */
package com.example.cvadeal_mobile.orki

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class OrkiModelCache<T : Closeable>(private val create: () -> T) : Closeable {
    private val warming = AtomicBoolean(false)
    @Volatile private var closed = false
    @Volatile private var model: T? = null

    val ready: Boolean get() = !closed && model != null
    fun prewarm(): Boolean {
        // The compare-and-set lets only one warmup thread run at a time. warming is reset whether
        // the thread finishes or fails to start.
        if (closed || model != null || !warming.compareAndSet(false, true)) return false
        return Thread({
            try {
                withModel { }
            } catch (_: Exception) {
                // El error se ignora; withModel vuelve a crear el modelo en el primer uso.
            } finally {
                warming.set(false)
            }
        }, "OrkiCamWarmup").apply { isDaemon = true }.let {
            try {
                it.start(); true
            } catch (_: Exception) {
                warming.set(false)
                false
            }
        }
    }

    @Synchronized
    fun <R> withModel(block: (T) -> R): R {
        check(!closed) { "Model owner is closed" }
        // If create throws, model stays null and the next call tries again.
        val current = model ?: create().also { model = it }
        return block(current)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        val current = model
        model = null
        current?.close()
    }
}
