package com.example.cvadeal_mobile.orki

import android.os.Looper
import com.example.cvadeal_mobile.MainActivity
import io.flutter.standin.Dart
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import standin.start.Steps

@RunWith(RobolectricTestRunner::class)
class OrkiWaitingCueTest {
    private lateinit var clips: Map<DataSource, String>
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun setUp() {
        // The device's media player knows the asset clips, as the start sets it up.
        clips = Steps.mediaClips()
        // Each MediaPlayer's shadow is kept in creation order, so players.single() and
        // players.last() refer to cue players.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun armedCuePlaysTracesItsTurnAndSettlesWhatRemains() {
        // cuePrepare answers with a null value.
        assertEquals(null, call("cuePrepare", "turnId" to TURN).value())
        call("cueArm", "turnId" to TURN)
        assertEquals(State.STARTED, players.single().state)
        // Only the known stage for this turn is traced: sampleMs is kept, while reason is left
        // out.
        call("cueEvent", "turnId" to TURN, "stage" to "stt.final", "fields" to mapOf("sampleMs" to 120, "reason" to "x"))
        // An event for another turn id is not traced.
        call("cueEvent", "turnId" to "panel-0000", "stage" to "stt.ready")
        call("cueEvent", "turnId" to TURN, "stage" to "stt.unknown")
        // Advances the main looper 400 ms into the playing clip.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        val clipMs = players.single().mediaInfo.duration
        // Settle answers with the time still to play; for a 2000 ms clip, 2000 − 400 = 1600.
        assertEquals(clipMs - 400, call("cueSettle").value())

        val traced = ShadowLog.getLogsForTag("OrkiLatency").map { JSONObject(it.msg) }
        assertTrue(traced.all { it.getString("turnId") == TURN })
        assertEquals(
            listOf("cue.armed", "cue.started", "stt.final", "cue.settled"),
            traced.map { it.getString("stage") },
        )
        assertEquals(120, traced[2].getInt("sampleMs"))
        assertFalse(traced[2].has("reason"))
        // The settled clip plays out, then lets its player go.
        shadowOf(Looper.getMainLooper()).idleFor(clipMs.toLong(), TimeUnit.MILLISECONDS)
        assertEquals(State.END, players.single().state)
    }

    @Test
    fun closedCueStops() {
        call("cuePrepare", "turnId" to TURN)
        call("cueArm", "turnId" to TURN)
        call("cueClose")
        assertEquals(State.END, players.single().state)
    }

    @Test
    fun invalidTurnsAndMissingCuesChangeNothing() {
        // The turn id check is case-sensitive: the uppercase form of TURN is refused.
        val refused = call("cuePrepare", "turnId" to "panel-3FA9")
        assertEquals("cue_id" to "Invalid turn", refused.code() to refused.message())
        call("cuePrepare", "turnId" to TURN)
        // Arming for a different turn answers null and leaves the prepared player unstarted.
        assertEquals(null, call("cueArm", "turnId" to "panel-3fa8").value())
        assertEquals(State.PREPARED, players.single().state)
        call("cueClose")
        // Settling after close answers 0.
        assertEquals(0, call("cueSettle").value())
    }

    @Test
    fun successiveCuesDoNotRepeatTheLastClipAcrossRestarts() {
        val heard = (1..4).map {
            if (it > 1) {
                // Each round after the first rebuilds the activity, so the clip order has to
                // survive the restart.
                activity.pause().stop().destroy()
                activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            }
            call("cuePrepare", "turnId" to TURN)
            call("cueArm", "turnId" to TURN)
            call("cueClose")
            clips.getValue(players.last().dataSource)
        }
        // A round hands out every clip once; the next one does not begin with the last clip.
        assertEquals(3, heard.take(3).distinct().size)
        // The fourth cue starts a new round and does not repeat the third clip.
        assertTrue(heard[3] != heard[2])
    }

    @Test
    fun lifecycleArmsOnceStartsOnceWhenReadyAndEndsAtClose() {
        val cue = OrkiCueLifecycle()
        // start is refused before arm, and it also needs both prepared and alive to be true.
        assertFalse(cue.start(prepared = true, alive = true))
        assertTrue(cue.arm())
        assertFalse(cue.arm())
        assertFalse(cue.start(prepared = false, alive = true))
        assertFalse(cue.start(prepared = true, alive = false))
        assertTrue(cue.start(prepared = true, alive = true))
        assertFalse(cue.start(prepared = true, alive = true))
        // A closed lifecycle refuses both arm and start.
        val closed = OrkiCueLifecycle().apply { close() }
        assertFalse(closed.arm())
        assertFalse(closed.start(prepared = true, alive = true))
    }

    @Test
    fun bagRoundSurvivesARestartAndNextRoundAvoidsTheLastFile() {
        // Holds the last (order, last) pair the bag persisted; each bag() builds a fresh bag from
        // it, as a restart would.
        var saved: Pair<List<String>, String?>? = null
        fun bag(shuffle: (List<String>) -> List<String>) = OrkiReceiptBag(
            listOf("a", "b", "c"), saved?.first, saved?.second, shuffle,
        ) { order, last -> saved = order to last }
        val heard = (1..3).map {
            val owner = Any()
            // reserve and then played with the same owner, once per fresh bag.
            bag { it }.run { reserve(owner).also { played(owner) } }
        }
        // With an identity shuffle, the round continues across fresh bags: a, b, c.
        assertEquals(listOf("a", "b", "c"), heard)
        // The next round is shuffled to start with c, the last clip played, so reserve gives a.
        assertEquals("a", bag { listOf("c", "a", "b") }.reserve(Any()))
    }

    /**
     * Idles the main looper every 5 ms until the answer is done, giving up after 5 s; the
     * assertion then fails if no answer came.
     */
    private fun call(method: String, vararg args: Pair<String, Any?>): Dart.Answer {
        val answer = Dart.invoke("quarotor/orki_voice", method, mapOf(*args))
        val deadline = System.currentTimeMillis() + 5_000
        while (!answer.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!answer.isDone) Thread.sleep(5)
        }
        assertTrue("$method answered", answer.isDone)
        return answer
    }

    private companion object {
        /**
         * The lowercase form of the turn id, which the channel accepts.
         */
        const val TURN = "panel-3fa9"
    }
}
