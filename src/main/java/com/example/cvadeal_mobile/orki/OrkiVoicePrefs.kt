package com.example.cvadeal_mobile.orki

import android.content.Context

/** Orki's settings, kept in the "orki_voice" preferences that the diagnostic screen also reads. */
class OrkiVoicePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("orki_voice", Context.MODE_PRIVATE)

    var baseUrl: String?
        get() = prefs.getString("baseUrl", null)
        set(value) { prefs.edit().putString("baseUrl", value).commit() }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) { prefs.edit().putString("token", value).commit() }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).commit() }

    var threshold: Float
        get() = prefs.getFloat("threshold", 0.55f)
        set(value) { prefs.edit().putFloat("threshold", value).commit() }

    /** Stored trimmed and cut to 80 characters, the form MainActivity compares with. */
    var ownerName: String?
        get() = prefs.getString("ownerName", null)
        set(value) { prefs.edit().putString("ownerName", value?.trim()?.take(80)).commit() }
}
