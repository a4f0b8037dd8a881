/*
 * Logs a turn's latency checkpoints, each as one JSON line under the OrkiLatency tag. Each line
 * has the turn id, the source, the stage, the monotonic clock time and the milliseconds since the
 * trace was created.
 */
package com.example.cvadeal_mobile.orki

import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.util.UUID

internal class OrkiTurnTrace(
    val source: String,
    val id: String = UUID.randomUUID().toString(),
) {
    /**
     * elapsedRealtime is monotonic, so turnMs is unaffected by changes to the wall clock.
     */
    private val startedAt = SystemClock.elapsedRealtime()

    @Synchronized
    fun event(stage: String, vararg fields: Pair<String, Any?>) {
        val now = SystemClock.elapsedRealtime()
        Log.i(
            "OrkiLatency",
            JSONObject()
                .put("turnId", id)
                .put("source", source)
                .put("stage", stage)
                .put("monoMs", now)
                .put("turnMs", now - startedAt)
                .apply {
                    for ((key, value) in fields) {
                        // Only number and boolean fields are kept, so strings, nulls and objects
                        // passed in never reach the log.
                        if (value is Number || value is Boolean) put(key, value)
                    }
                }
                .toString(),
        )
    }
}
