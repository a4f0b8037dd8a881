package com.example.cvadeal_mobile.orki

import android.content.Context
import android.util.Base64
import com.example.cvadeal_mobile.BuildConfig
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/** The enrolled owner's voice: one 256-value embedding per device, bound to one account. */
class OrkiVoiceProfile(context: Context) {
    class Profile(val account: String, val revision: String, val embedding: FloatArray)

    private val prefs = context.getSharedPreferences("orki_voice_profile", Context.MODE_PRIVATE)

    /** A fresh copy each time, or null unless the stored profile belongs to [account]. */
    fun load(account: String?): Profile? {
        if (account == null || prefs.getString("account", null) != account) return null
        val revision = prefs.getString("revision", null) ?: return null
        val embedding = floats(prefs.getString("embedding", null)) ?: return null
        return Profile(account, revision, embedding)
    }

    /** Replaces the profile; each save gets a new revision. */
    fun save(account: String, embedding: FloatArray) {
        prefs.edit()
            .putString("account", account)
            .putString("revision", UUID.randomUUID().toString())
            .putString("embedding", text(embedding))
            .commit()
    }

    fun delete() {
        prefs.edit().clear().commit()
    }

    companion object {
        val enabled: Boolean get() = BuildConfig.ORKI_VOICE_PROFILE

        /**
         * The voice-profile account: SHA-256 of the backend and the token's `sub` claim, so a
         * refreshed token of the same user keeps it. Null without a session.
         */
        fun account(baseUrl: String?, token: String?): String? {
            val backend = OrkiPrivateVoiceCapabilities.voiceBackendKey(baseUrl) ?: return null
            val subject = try {
                val payload = token?.split('.')?.getOrNull(1) ?: return null
                JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
                    .optString("sub").takeIf(String::isNotBlank)
            } catch (_: Exception) { null } ?: return null
            return MessageDigest.getInstance("SHA-256")
                .digest("$backend\n$subject".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        internal fun text(values: FloatArray): String = values.joinToString(",")

        internal fun floats(text: String?): FloatArray? =
            text?.takeIf(String::isNotEmpty)?.split(',')?.map(String::toFloat)?.toFloatArray()
    }
}
