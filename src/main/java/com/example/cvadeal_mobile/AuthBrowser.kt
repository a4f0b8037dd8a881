/*
 * Opens a URL in any app that handles browsable VIEW intents, returning false for a blank URL or
 * when no such app is installed.
 */
package com.example.cvadeal_mobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens the sign-in page in the system browser. */
object AuthBrowser {
    fun open(activity: Activity, url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            // CATEGORY_BROWSABLE limits matching to activities that declare they can be opened
            // from a link.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
