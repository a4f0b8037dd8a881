package com.example.cvadeal_mobile.orki

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import java.io.Closeable

/**
 * Manages the noise suppressor and echo canceller of an audio session. A CAM
 * capture runs with both effects turned off; otherwise they are enabled when available.
 */
internal class OrkiAudioPreprocessing(private val sessionId: Int, initialCamCaptureId: String? = null) : Closeable {
  private var nsAvailable = false; private var aecAvailable = false
  private var nsEnabled = false; private var aecEnabled = false
  private val effects = mutableListOf<AudioEffect>()
  private var camId: String? = null
  private var camPrepared = false
  private var closed = false

  /**
   * If setup throws partway, close releases any effects already created before the exception
   * propagates.
   */
  init { try { if (initialCamCaptureId != null) beginCamCapture(initialCamCaptureId) else configureLegacy() } catch (e: Exception) { close(); throw e } }

  /** Releases every effect, ignoring release failures. */
  private fun releaseEffects() {
    effects.forEach { try { it.release() } catch (_: Exception) {} }
    effects.clear(); nsEnabled = false; aecEnabled = false
  }

  private fun configureLegacy() {
    // With the voice profile off, no effect is created and every flag stays false.
    if (OrkiVoiceProfile.enabled) {
      nsAvailable = NoiseSuppressor.isAvailable(); aecAvailable = AcousticEchoCanceler.isAvailable()
      if (nsAvailable) nsEnabled = addEffect { NoiseSuppressor.create(sessionId) }
      if (aecAvailable) aecEnabled = addEffect { AcousticEchoCanceler.create(sessionId) }
    }
  }

  private fun addEffect(create: () -> AudioEffect?): Boolean {
    // A failed create yields false; an effect that cannot be enabled is
    // released instead of being kept.
    val effect = try { create() } catch (_: Exception) { null } ?: return false
    return try {
      if (effect.setEnabled(true) == AudioEffect.SUCCESS) {
        effects += effect
        // Reports the effect's own state; an effect that stays disabled is still kept in the list
        // and released later.
        effect.enabled
      } else {
        effect.release(); false
      }
    } catch (_: Exception) {
      effects.remove(effect); runCatching { effect.release() }; false
    }
  }

  /** Turns NS/AEC off for a CAM capture, failing if either cannot be turned off. */
  fun prepareCamAudio() {
    check(!closed && camId == null && OrkiVoiceProfile.enabled)
    // A repeat call only re-verifies the existing effects instead of creating new ones.
    if (camPrepared) { verifyCamEffects(); return }
    releaseEffects()
    try {
      nsAvailable = NoiseSuppressor.isAvailable(); aecAvailable = AcousticEchoCanceler.isAvailable()
      if (nsAvailable) disableEffect(NoiseSuppressor.create(sessionId))
      if (aecAvailable) disableEffect(AcousticEchoCanceler.create(sessionId))
      camPrepared = true
      verifyCamEffects()
    } catch (e: Exception) {
      camId = null; camPrepared = false
      releaseEffects()
      configureLegacy()
      throw e
    }
  }

  private fun disableEffect(effect: AudioEffect?) {
    // Fails when the effect is missing or cannot be turned off.
    val live = effect ?: throw IllegalStateException(
      "No se pudo preparar el micrófono para comprobar tu Sí.",
    )
    // Added before the check so that releaseEffects frees it if the check throws.
    effects += live
    check(live.hasControl() && live.setEnabled(false) == AudioEffect.SUCCESS && !live.enabled) {
      "Android no permitió preparar el micrófono para comprobar tu Sí."
    }
  }

  /** Starts the CAM capture with the given id once the effects are off. */
  fun beginCamCapture(captureId: String) {
    check(!closed && camId == null && OrkiVoiceProfile.enabled)
    // Ids are 1 to 80 letters, digits or hyphens. camId is set only after prepareCamAudio, whose
    // check requires it to be null.
    require(Regex("[A-Za-z0-9-]{1,80}").matches(captureId)); prepareCamAudio(); camId = captureId
    verifyCamCapture(captureId)
  }

  private fun verifyCamEffects() {
    // An effect that lost control or turned itself back on fails the capture.
    if (closed || !camPrepared || effects.any { !it.hasControl() || it.enabled }) {
      throw IllegalStateException("Cambió el micrófono durante la comprobación de tu Sí. No ejecuté el pedido.")
    }
  }

  fun verifyCamCapture(captureId: String) {
    if (closed || camId != captureId) {
      throw IllegalStateException("Cambió el micrófono durante la comprobación de tu Sí. No ejecuté el pedido.")
    }
    verifyCamEffects()
  }

  /** Ends the capture, restores the legacy effects and returns a proof bound to [pcm]. */
  fun completeCamCapture(captureId: String, pcm: ShortArray): CamCapture {
    // An empty pcm fails after verification but before the state is reset, so the capture stays
    // active.
    verifyCamCapture(captureId); require(pcm.isNotEmpty()); camId = null; camPrepared = false
    releaseEffects(); configureLegacy()
    return CamCapture.completed(captureId, pcm)
  }

  /**
   * Does nothing unless a capture is started or prepared.
   */
  fun restoreLegacy() { check(!closed); if (camId != null || camPrepared) { camId = null; camPrepared = false; releaseEffects(); configureLegacy() } }

  /**
   * A prepared capture that was never started is left as is.
   */
  fun cancelActiveCapture() { if (camId != null) restoreLegacy() }

  fun trace(trace: OrkiTurnTrace) {
    if (OrkiVoiceProfile.enabled) trace.event("audio.effects", "nsAvailable" to nsAvailable, "aecAvailable" to aecAvailable, "nsEnabled" to nsEnabled, "aecEnabled" to aecEnabled, "camDspOff" to (camId != null))
  }

  override fun close() {
    // Legacy effects are not restored; later prepare, begin and restore calls fail their closed
    // checks.
    closed = true; camId = null; camPrepared = false; releaseEffects()
  }

  /**
   * Proof bound to the exact samples produced by one capture. Closing
   * it forgets its identity; a completed proof can be consumed once.
   */
  class CamCapture private constructor(private var id: String?, private var pcm: ShortArray?) : Closeable {
    @Synchronized fun consume(captureId: String, samples: ShortArray): Boolean {
      // Compares array identity, so a copy with equal samples does not match. Both outcomes close
      // the proof, so a second consume returns false.
      val valid = id == captureId && pcm === samples
      close()
      return valid
    }

    @Synchronized override fun close() { id = null; pcm = null }

    companion object { internal fun completed(id: String, pcm: ShortArray) = CamCapture(id, pcm) }
  }
}
