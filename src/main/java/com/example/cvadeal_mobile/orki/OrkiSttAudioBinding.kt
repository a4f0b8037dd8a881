/*
 * Ties the 16-bit PCM captured for one speech-to-text session to the bytes actually sent and to
 * the final transcript. Captured samples are hashed with SHA-256 through append, and sent bytes
 * are hashed through sent. seal checks both hashes and byte counts against the whole capture,
 * validates the id and tokens, and returns a one-use Proof. Proof.consume later confirms the same
 * id, audio and tokens. Any input after sealing, any odd-sized input and any input over the size
 * cap marks the binding invalid, after which seal returns null.
 */
package com.example.cvadeal_mobile.orki

import java.nio.ByteBuffer
import java.security.MessageDigest

internal class OrkiSttAudioBinding(private val captureId: String) {
    /**
     * The two running digests match only if the sent bytes equal the captured samples, in the same
     * order and in updatePcm's byte layout.
     */
    private val appended = MessageDigest.getInstance("SHA-256")
    private val transmitted = MessageDigest.getInstance("SHA-256")
    private var appendedBytes = 0L
    private var transmittedBytes = 0L
    private var sealed = false
    private var invalid = false

    @Synchronized
    internal fun append(pcm: ShortArray) {
        // The cap is 63 × 16,000 × 2 = 2,016,000 bytes. Once set, invalid never clears.
        if (sealed || invalid || appendedBytes + pcm.size * 2L > 63L * 16_000L * 2L) {
            invalid = true
            return
        }
        updatePcm(appended, pcm)
        appendedBytes += pcm.size * 2L
    }

    @Synchronized
    internal fun sent(bytes: ByteArray) {
        // An odd byte count cannot be whole 16-bit samples.
        if (sealed || invalid || bytes.size % 2 != 0 || transmittedBytes + bytes.size > 63L * 16_000L * 2L) {
            invalid = true
            return
        }
        transmitted.update(bytes)
        transmittedBytes += bytes.size
    }

    @Synchronized
    internal fun seal(pcm: ShortArray, tokens: List<OrkiSpeakerPolicy.Token>, finalText: String): Proof? {
        if (sealed) return null
        // Setting sealed first makes a second seal return null and makes any later append or sent
        // mark the binding invalid.
        sealed = true
        val appendedHash = appended.digest()
        val transmittedHash = transmitted.digest()
        val pcmHash = pcmDigest(pcm)
        try {
            // The whole capture must match what was appended and sent, the id must be 1 to 80
            // letters, digits or hyphens, and the joined token texts must equal the final text
            // apart from outer whitespace; for example, tokens "Hola" and " mundo" match "Hola
            // mundo".
            if (
                invalid ||
                !Regex("[A-Za-z0-9-]{1,80}").matches(captureId) ||
                pcm.isEmpty() ||
                appendedBytes != pcm.size * 2L ||
                transmittedBytes != appendedBytes ||
                !MessageDigest.isEqual(appendedHash, transmittedHash) ||
                !MessageDigest.isEqual(appendedHash, pcmHash) ||
                tokens.isEmpty() ||
                tokens.size > 8_000 ||
                finalText.isBlank() ||
                finalText.length > 16_000 ||
                tokens.joinToString(separator = "") { it.text }.trim() != finalText.trim()
            ) {
                return null
            }
            return Proof.create(captureId, pcm.size, pcmHash, tokens)
        } finally {
            // The hashes are zeroed after use, and Proof.create copies pcmHash so the proof keeps
            // a live copy.
            appendedHash.fill(0)
            transmittedHash.fill(0)
            pcmHash.fill(0)
        }
    }

    /**
     * A Proof can be built only through create and holds the id, the sample count and the audio
     * and token hashes.
     */
    internal class Proof private constructor(
        private val id: String,
        private val samples: Int,
        private val pcmHash: ByteArray,
        private val tokensHash: ByteArray,
    ) {
        private var consumed = false

        @Synchronized
        fun consume(captureId: String, pcm: ShortArray, tokens: List<OrkiSpeakerPolicy.Token>): Boolean {
            // A proof is single-use: a second call returns false even if the first failed, and the
            // stored hashes are zeroed after the first check.
            if (consumed) return false
            consumed = true
            val currentPcm = pcmDigest(pcm)
            val currentTokens = tokenDigest(tokens)
            return try {
                id == captureId &&
                    samples == pcm.size &&
                    MessageDigest.isEqual(currentPcm, pcmHash) &&
                    MessageDigest.isEqual(currentTokens, tokensHash)
            } finally {
                currentPcm.fill(0)
                currentTokens.fill(0)
                pcmHash.fill(0)
                tokensHash.fill(0)
            }
        }

        companion object {
            internal fun create(id: String, samples: Int, pcmHash: ByteArray, tokens: List<OrkiSpeakerPolicy.Token>): Proof =
                Proof(id, samples, pcmHash.copyOf(), tokenDigest(tokens))
        }
    }

    companion object {
        /**
         * Each sample is written low byte first; for example, 0x1234 becomes 0x34, 0x12 and -1
         * becomes 0xFF, 0xFF. The scratch copy is zeroed afterwards.
         */
        private fun updatePcm(digest: MessageDigest, pcm: ShortArray) {
            val bytes = ByteArray(pcm.size * 2)
            try {
                for (index in pcm.indices) {
                    val value = pcm[index].toInt()
                    bytes[index * 2] = value.toByte()
                    bytes[index * 2 + 1] = (value shr 8).toByte()
                }
                digest.update(bytes)
            } finally {
                bytes.fill(0)
            }
        }

        private fun pcmDigest(pcm: ShortArray): ByteArray = MessageDigest.getInstance("SHA-256").apply {
            updatePcm(this, pcm)
        }.digest()

        /**
         * Hashes the token count, then each token's text, speaker, start and end. Length-prefixed
         * text keeps boundaries, so "ab"+"c" differs from "a"+"bc".
         */
        private fun tokenDigest(tokens: List<OrkiSpeakerPolicy.Token>): ByteArray = MessageDigest.getInstance("SHA-256").apply {
            updateNumber(this, tokens.size)
            for (token in tokens) {
                updateText(this, token.text)
                updateText(this, token.speaker)
                updateNumber(this, token.startMs)
                updateNumber(this, token.endMs)
            }
        }.digest()

        private fun updateNumber(digest: MessageDigest, value: Int) {
            // ByteBuffer writes the int big-endian, as 4 bytes.
            digest.update(ByteBuffer.allocate(4).putInt(value).array())
        }

        private fun updateText(digest: MessageDigest, value: String?) {
            // A null string is written as length -1, which no real string has.
            if (value == null) {
                updateNumber(digest, -1)
                return
            }
            val bytes = value.toByteArray(Charsets.UTF_8)
            try {
                updateNumber(digest, bytes.size)
                digest.update(bytes)
            } finally {
                bytes.fill(0)
            }
        }
    }
}
