package com.example.cvadeal_mobile.orki

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** The Orki listening service. */
class OrkiVoiceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var isRunning = false
            private set
        @Volatile var isStarting = false
            private set
        @Volatile var isPresentationPaused = false
            private set
        @Volatile var hasMicrophone = false
            internal set
        @Volatile var lastStopReason: String? = null
            private set
        private val interaction = OrkiInteractionState()
        val isInteracting: Boolean get() = interaction.active
        val interactionYieldable: Boolean get() = interaction.yieldable

        fun start(context: Context) {}
        fun stop(context: Context) {}
        fun pauseForPresentation(context: Context): Boolean = interaction.requestPause()
        fun resumeAfterPresentation() { isPresentationPaused = false }
        fun ownerNameChanged(context: Context) {}
        fun speakScreenReceipt(session: String?, nonce: String?, text: String?, done: (Boolean) -> Unit) = done(false)
    }
}
