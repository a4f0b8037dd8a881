/*
 * Stores one registered short-reply embedding as a single JSON string under the "record" key of
 * the "orki_voice_cam" preferences. save takes the vector out of the registration material, writes
 * the record with a TTL-based expiry and then zeroes its own copy. load rebuilds the scope and
 * record from that JSON. It returns a closeable Profile only when record.valid accepts it and the
 * vector length matches. Closing a Profile zeroes its embedding, so callers close it once they are
 * done with it.
 */
package com.example.cvadeal_mobile.orki

import android.content.Context
import com.example.cvadeal_mobile.BuildConfig
import org.json.JSONObject
import java.io.Closeable

/** The registered short "Sí" reply, stored as an [OrkiCamShortReplyPolicy.Record] with its vector. */
internal class OrkiCamShortReplyProfile(context: Context) {
    class Profile(
        val scope: OrkiCamShortReplyPolicy.Scope,
        val revision: String,
        val embedding: FloatArray,
    ) : Closeable {
        override fun close() = embedding.fill(0f)
    }

    private val prefs = context.getSharedPreferences("orki_voice_cam", Context.MODE_PRIVATE)

    /** Null unless the stored record is valid for [scope] at [now] (elapsedRealtime). */
    fun load(scope: OrkiCamShortReplyPolicy.Scope, now: Long = android.os.SystemClock.elapsedRealtime()): Profile? {
        // With no stored record this returns null. A malformed record, or one missing a key, makes
        // JSONObject or a getX call throw JSONException instead.
        val json = JSONObject(prefs.getString("record", null) ?: return null)
        val stored = OrkiCamShortReplyPolicy.Scope(
            json.getString("account"), json.getString("parentRevision"), json.getString("modelSha"),
        )
        val record = OrkiCamShortReplyPolicy.Record(
            json.getInt("version"), json.getString("type"), stored, json.getInt("dimensions"),
            json.getString("word"), json.getString("revision"), json.getLong("createdAt"), json.getLong("expiresAt"),
        )
        val embedding = OrkiVoiceProfile.floats(json.getString("embedding")) ?: return null
        // The parsed vector is zeroed before the rejection, so an expired or mismatched embedding
        // is not left in the array.
        if (!record.valid(scope, now) || embedding.size != record.dimensions) {
            embedding.fill(0f)
            return null
        }
        return Profile(stored, record.revision, embedding)
    }

    fun save(
        material: OrkiCamShortReplyPolicy.Registration.Material,
        scope: OrkiCamShortReplyPolicy.Scope,
        now: Long,
    ) {
        // take hands over the vector for this scope and time, and the finally below zeroes it even
        // when building or writing the JSON throws.
        val vector = material.take(scope, now)
        try {
            // expiresAt is now plus PROFILE_TTL_MS on the caller's clock. load checks it against
            // elapsedRealtime by default, so now should come from that same clock.
            val json = JSONObject()
                .put("version", 2).put("type", OrkiCamShortReplyPolicy.TYPE)
                .put("account", scope.account).put("parentRevision", scope.parentRevision)
                .put("modelSha", scope.modelSha).put("dimensions", OrkiCamShortReplyPolicy.DIMENSIONS)
                .put("word", OrkiCamShortReplyPolicy.WORD).put("revision", material.revision)
                .put("createdAt", now).put("expiresAt", now + OrkiCamShortReplyPolicy.PROFILE_TTL_MS)
                .put("embedding", OrkiVoiceProfile.text(vector))
            // commit writes synchronously, so the record is persisted before save returns.
            prefs.edit().putString("record", json.toString()).commit()
        } finally {
            vector.fill(0f)
        }
    }

    fun delete() {
        prefs.edit().clear().commit()
    }

    companion object {
        /**
         * Read from BuildConfig on every access, so the build flag alone turns this path on or
         * off.
         */
        val enabled: Boolean get() = BuildConfig.ORKI_CAM_SHORT_REPLY
        val registrationAvailable: Boolean
            get() = OrkiPrivateVoiceCapabilities.camRegistrationAvailable
    }
}
