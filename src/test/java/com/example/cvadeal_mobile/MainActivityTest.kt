/*
 * Launches the app through the step player and plays a short script of channel calls and one
 * activity launch. Each reply line is checked as the Dart side would see it.
 */
package com.example.cvadeal_mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.start.Steps

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersTheChannelsAndAnswersAsTheAppDoes() {
        val lines = Steps.launch().play(
            """[
              {"call":"quarotor/orki_voice","method":"status"},
              {"call":"quarotor/orki_voice","method":"voiceProfileStatus"},
              {"call":"quarotor/orki_voice","method":"noSuchMethod"},
              {"call":"quarotor/auth_browser","method":"open","args":{"url":""}},
              {"call":"quarotor/auth_browser","method":"close"},
              {"launch":"com.example.cvadeal_mobile.orki.OrkiLocalCamDiagnosticActivity"}
            ]""",
        )
        // On a fresh start, listening is disabled and not running, the threshold is 0.55, and a
        // voice profile is available but not enrolled.
        assertTrue(lines[0], lines[0].startsWith("→ quarotor/orki_voice.status: success {\"enabled\":false,\"running\":false"))
        assertTrue(lines[0], "\"threshold\":0.55" in lines[0] && "\"voiceProfileAvailable\":true" in lines[0])
        assertTrue(lines[1], lines[1].startsWith("→ quarotor/orki_voice.voiceProfileStatus: success {\"available\":true,\"enrolled\":false"))
        // Unknown methods answer "not implemented", open with an empty URL answers false, and the
        // diagnostic activity finishes when launched.
        assertEquals(
            listOf(
                "→ quarotor/orki_voice.noSuchMethod: not implemented",
                "→ quarotor/auth_browser.open: success false",
                "→ quarotor/auth_browser.close: not implemented",
                "launch OrkiLocalCamDiagnosticActivity: finished",
            ),
            lines.drop(2),
        )
    }
}
