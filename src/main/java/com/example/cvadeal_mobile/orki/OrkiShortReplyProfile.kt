package com.example.cvadeal_mobile.orki

import android.content.Context

/** The short-reply profile of the QA short path, tied to one main profile revision. */
class OrkiShortReplyProfile(context: Context) {
    class Profile(val embedding: FloatArray)

    private val prefs = context.getSharedPreferences("orki_voice_short", Context.MODE_PRIVATE)

    fun save(account: String, parentRevision: String, embedding: FloatArray) {
        prefs.edit()
            .putString("account", account)
            .putString("parentRevision", parentRevision)
            .putString("embedding", OrkiVoiceProfile.text(embedding))
            .commit()
    }

    fun load(account: String, parentRevision: String): Profile? {
        if (prefs.getString("account", null) != account ||
            prefs.getString("parentRevision", null) != parentRevision) return null
        return OrkiVoiceProfile.floats(prefs.getString("embedding", null))?.let(::Profile)
    }

    fun delete() {
        prefs.edit().clear().commit()
    }

    companion object {
        /** The short path needs the QA backend, which this release build never admits. */
        const val enabled = false
    }
}
