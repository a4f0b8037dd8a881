/*
 * Decides whether a voice backend URL and a combination of app and build flags may use private
 * voice features. Most URL checks go through origin, which parses and normalises the URL; the QA
 * check parses the raw URI itself. productionOrigin accepts only HTTPS to a fixed host on the
 * default port, with no path or extras, and qaOrigin accepts plain HTTP on port 3034. The scope
 * methods combine these origin tests with the debug, app, main, cam and adopt flags. The object
 * keeps no state, so its calls can come in any order.
 */
package com.example.cvadeal_mobile.orki

import java.net.URI
import java.util.Locale

object OrkiPrivateVoiceCapabilities {
    const val QA_URL = "http://127.0.0.1:3034"
    const val NORMAL_URL = "https://voice-backend.example"

    const val QA_APP = ""
    const val NORMAL_APP = ""

    private const val NORMAL_HOST = "voice-backend.example"

    fun voiceBackendKey(url: String?): String? =
        url?.trim()?.takeIf(String::isNotEmpty)

    /**
     * The production check runs first; "voice-backend.example" maps to NORMAL_URL, and any URL
     * that neither origin check accepts gives null.
     */
    fun httpEndpoint(url: String?): String? = when {
        productionOrigin(url) -> NORMAL_URL
        qaOrigin(url) -> QA_URL
        else -> null
    }

    fun safeHost(url: String?): String? {
        val host = origin(url)?.host ?: return null
        if (host.length !in 1..80) return null
        // Only letters, digits, dots and hyphens pass, after the length limit of 80 characters;
        // isLetterOrDigit also accepts non-ASCII letters.
        val clean = host.all { it.isLetterOrDigit() || it == '.' || it == '-' }
        return host.takeIf { clean }
    }

    fun qaScope(debug: Boolean, app: String, url: String?): Boolean =
        debug && app == QA_APP && qaOrigin(url)

    fun normalScope(app: String, url: String?): Boolean =
        app == NORMAL_APP && productionOrigin(url)

    fun camBuildAllowed(debug: Boolean, app: String, main: Boolean, cam: Boolean): Boolean =
        main && cam && ((debug && app == QA_APP) || app == NORMAL_APP)

    /**
     * Needs the adopt flag, a build that camBuildAllowed accepts, and a URL inside either the QA
     * scope or the normal scope.
     */
    fun adoptionAllowed(debug: Boolean, app: String, url: String?, main: Boolean, cam: Boolean, adopt: Boolean): Boolean =
        adopt && camBuildAllowed(debug, app, main, cam) && (qaScope(debug, app, url) || normalScope(app, url))

    val camRegistrationAvailable: Boolean
        get() = camBuildAllowed(false, "", true, true)

    fun qaAccountingAllowed(url: String?): Boolean = qaScope(false, QA_APP, url)

    fun transportBackendAllowed(url: String?): Boolean =
        qaAccountingAllowed(url) || normalScope(NORMAL_APP, url)

    fun camBackendAllowed(url: String?): Boolean =
        camRegistrationAvailable && transportBackendAllowed(url)

    fun adoptionBackendAllowed(url: String?): Boolean =
        adoptionAllowed(false, QA_APP, url, true, true, true)

    val adoptionBuildEnabled: Boolean
        get() = true

    private data class Origin(
        val scheme: String,
        val host: String,
        val port: Int,
        val path: String,
        val extras: Boolean,
    )

    private fun origin(url: String?): Origin? {
        val raw = url?.trim()?.takeIf(String::isNotEmpty) ?: return null
        /**
         * A bare host gets an https scheme, so "voice-backend.example" parses with port -1; the
         * prefix check is case-sensitive.
         */
        val candidate = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "https://$raw"
        val uri = try {
            URI(candidate)
        } catch (_: Exception) {
            return null
        }
        val host = uri.host ?: return null
        val safeHost = host.lowercase(Locale.ROOT).trim()
        if (safeHost.isEmpty()) return null
        return Origin(
            scheme = uri.scheme.lowercase(Locale.ROOT),
            host = safeHost,
            port = uri.port,
            path = uri.rawPath.orEmpty().trim(),
            extras = !uri.userInfo.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null,
        )
    }

    private fun productionOrigin(url: String?): Boolean {
        val parsed = origin(url) ?: return false
        return !parsed.extras && parsed.path.isEmpty() && parsed.scheme == "https" &&
            (parsed.port == -1 || parsed.port == 443) && parsed.host == NORMAL_HOST
    }

    private fun qaOrigin(url: String?): Boolean {
        val uri = try {
            // Unlike origin, this adds no default scheme and compares the scheme case-sensitively;
            // a null or malformed URL gives false.
            URI(url?.trim() ?: return false)
        } catch (_: Exception) {
            return false
        }
        return uri.scheme == "http" && uri.host == "" && uri.port == 3034 &&
            uri.rawPath.orEmpty().trim().isEmpty() && uri.userInfo.isNullOrEmpty() &&
            uri.rawQuery == null && uri.rawFragment == null
    }
}
