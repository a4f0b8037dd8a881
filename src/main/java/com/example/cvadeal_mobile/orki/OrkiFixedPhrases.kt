/*
 * Maps spoken lines to prerecorded clips and plays them on the calling thread. A manifest in
 * assets is read once into a map from normalized text to clip file name. find normalizes the
 * incoming line the same way before looking it up. Both play entry points share one routine that
 * prepares a MediaPlayer and blocks until the clip ends, fails, alive() turns false or a deadline
 * passes, then releases the player.
 */
package com.example.cvadeal_mobile.orki

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object OrkiFixedPhrases {
    private const val TAG = "OrkiFixedPhrases"
    /**
     * Stays null until the first load, then keeps that map for the life of the process, so a
     * failed load is never retried.
     */
    @Volatile private var clips: Map<String, String>? = null

    fun find(context: Context, line: String): String? = load(context)[key(line)]

    /**
     * Lowercases the text, splits accented letters and drops the accent marks, then turns each run
     * of other characters into one space, so "¡Hola, José!" becomes "hola jose".
     */
    fun key(text: String): String = text.lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace("\\p{M}+".toRegex(), "")
        .replace("[^a-z0-9]+".toRegex(), " ")
        .trim()

    private fun load(context: Context): Map<String, String> {
        clips?.let { return it }
        // The second check inside the lock stops two threads from both parsing the manifest.
        return synchronized(this) {
            clips ?: try {
                val root = context.assets.open("orki/fixed/manifest.json").bufferedReader().use {
                    JSONObject(it.readText())
                }
                val list = root.getJSONArray("clips")
                (0 until list.length()).associate { i ->
                    val clip = list.getJSONObject(i)
                    // If two texts normalize to the same key, the later clip in the array wins.
                    key(clip.getString("text")) to clip.getString("file")
                }
            } catch (exception: Exception) {
                Log.w(TAG, "Sin frases fijas", exception)
                // After any read or parse error, find returns null for every line.
                emptyMap()
            }.also { clips = it }
        }
    }

    fun play(
        context: Context,
        file: String,
        attrs: AudioAttributes,
        alive: () -> Boolean
    ): OrkiSpeechPlayback = play(file, attrs, alive) { player ->
        context.assets.openFd("orki/fixed/$file").use { descriptor ->
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
        }
    }

    fun playFile(
        file: File,
        attrs: AudioAttributes,
        alive: () -> Boolean
    ): OrkiSpeechPlayback = play(file.name, attrs, alive) { player ->
        player.setDataSource(file.absolutePath)
    }

    private fun play(
        file: String,
        attrs: AudioAttributes,
        alive: () -> Boolean,
        source: (MediaPlayer) -> Unit
    ): OrkiSpeechPlayback {
        val complete = CountDownLatch(1)
        val player = MediaPlayer()
        val didComplete = AtomicBoolean(false)
        var didStart = false
        try {
            source(player)
            player.setAudioAttributes(attrs)
            player.setOnCompletionListener {
                didComplete.set(true)
                complete.countDown()
            }
            // Returning true marks the error as handled, so only the wait is released and
            // didComplete stays false.
            player.setOnErrorListener { _, _, _ ->
                complete.countDown()
                true
            }
            player.prepare()
            player.start()
            didStart = true
            // Allows the clip length plus two seconds; for example, a 3000 ms clip gives up 5000
            // ms after start.
            val deadline = System.currentTimeMillis() + player.duration + 2000
            // Waits in 100 ms slices so that alive() and the deadline are rechecked even when no
            // callback arrives.
            while (!complete.await(100, TimeUnit.MILLISECONDS) && alive() &&
                System.currentTimeMillis() <= deadline
            ) {}
        } catch (exception: Exception) {
            Log.w(TAG, "No se pudo reproducir $file", exception)
        } finally {
            try {
                player.release()
            } catch (_: Exception) {
            }
        }
        // started only means start() returned; complete also needs natural completion while
        // still alive.
        return OrkiSpeechPlayback(
            started = didStart,
            complete = didComplete.get() && alive()
        )
    }
}
