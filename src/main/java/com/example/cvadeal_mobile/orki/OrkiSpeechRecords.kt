/*
 * Reads newline-delimited JSON speech events and passes each non-empty audio payload to audio
 * until a done event. Unknown types are skipped, while error events, cancellation or end of stream
 * throw.
 */
package com.example.cvadeal_mobile.orki

import java.io.BufferedReader

import org.json.JSONObject

internal fun readOrkiSpeechRecords(reader: BufferedReader, cancelled: () -> Boolean, audio: (String) -> Unit) {
    while (!cancelled()) {
        val line = reader.readLine() ?: break
        // Any line longer than 2097152 characters fails with IllegalArgumentException.
        require(line.length <= 2 * 1024 * 1024)
        if (line.isBlank()) continue
        val event = JSONObject(line)
        when (event.optString("type")) {
            "audio" -> event.optString("audio").takeIf { it.isNotEmpty() }?.let(audio)
            "done" -> return
            "error" -> error("Voice interrupted")
        }
    }
    error("Incomplete voice stream")
}
