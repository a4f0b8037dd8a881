/*
 * Caches spoken audio for personal phrases as files named by a hash of each phrase's key. record
 * syncs the folder to a phrase list, deleting stale files and producing missing ones through the
 * given speech callback; find returns a file only when it reaches the minimum size.
 */
package com.example.cvadeal_mobile.orki

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Frases personales grabadas en disco, una por línea, bajo "orki/personal".
 */
object OrkiPersonalPhrases {
    private const val TAG = "OrkiPersonalPhrases"
    private const val MIN_BYTES = 2_000L
    private val recording = AtomicBoolean(false)

    private fun dir(context: Context) = File(context.filesDir, "orki/personal")

    /**
     * Name is the first 32 hex digits of a SHA-256 of the phrase key, so equal keys share one
     * file.
     */
    private fun fileFor(context: Context, line: String): File {
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(OrkiFixedPhrases.key(line).toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
        return File(dir(context), "$hex.mp3")
    }

    fun find(context: Context, line: String): File? =
        fileFor(context, line).takeIf { it.isFile && it.length() >= MIN_BYTES }

    fun record(context: Context, lines: List<String>, speak: (String) -> ByteArray?): Int {
        // A call made while another is recording returns 0 at once.
        if (!recording.compareAndSet(false, true)) return 0
        return try {
            val target = dir(context).apply { mkdirs() }
            // Borra lo que ya no corresponde a ninguna frase de la lista.
            val keep = lines.map { fileFor(context, it).name }.toSet()
            target.listFiles()?.forEach { if (it.name !in keep) it.delete() }
            // Counts only phrases newly written in this call.
            lines.count { line ->
                if (find(context, line) != null) return@count false
                val audio = try {
                    speak(line)
                } catch (e: Exception) {
                    Log.w(TAG, "Sin voz para una frase personal", e)
                    null
                } ?: return@count false
                if (audio.size < MIN_BYTES) return@count false
                val final = fileFor(context, line)
                // Writing a temp file and then renaming keeps half-written audio away from find; a
                // failed rename deletes it and counts nothing.
                val temp = File(target, final.name + ".part").apply { writeBytes(audio) }
                temp.renameTo(final) || temp.delete().let { false }
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron grabar las frases personales", e)
            // Any failure discards the count, even if some files were already written.
            0
        } finally {
            recording.set(false)
        }
    }

    fun clear(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }
}
