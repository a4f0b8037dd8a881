/*
 * Decides whether a spoken reply goes to the main path, the camera path or is rejected, and builds
 * the capture scope and single-use HTTP scope that the camera path needs. scopeForCapture turns a
 * confirmation binding into a CaptureScope through fromBound, throwing StaleReadback when the
 * binding no longer holds. route then picks a Route from the gates, the readback state and that
 * scope. Compared.release hands out an HttpScope at most once, and HttpScope.matches rechecks it
 * against current values later.
 */
package com.example.cvadeal_mobile.orki

internal object OrkiCamDaemonPolicy {
    enum class Route { MAIN, CAM, REJECT }

    /**
     * ready is true only when all three flags are true; any false flag sends route to MAIN and
     * makes scopeForCapture return null.
     */
    data class Gates(
        val mainProfile: Boolean,
        val camPilot: Boolean,
        val remoteContract: Boolean
    ) { val ready get() = mainProfile && camPilot && remoteContract }

    class HttpScope internal constructor(
        internal val ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
        internal val scope: OrkiCamShortReplyPolicy.CaptureScope,
        internal val id: String,
        internal val revision: String
    ) {
        /**
         * Unlike release, this does not compare tickets; it needs an equal, still valid scope, an
         * unchanged id and a non-blank unchanged revision, plus the caller's freshness flag.
         */
        fun matches(
            current: OrkiCamShortReplyPolicy.CaptureScope, captureId: String,
            currentRevision: String, stillFresh: Boolean
        ) = current == scope && current.valid() && captureId == id &&
            currentRevision == revision && revision.isNotBlank() && stillFresh
    }

    class Compared internal constructor(
        private val ticket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
        private val scope: OrkiCamShortReplyPolicy.CaptureScope,
        private val id: String,
        private val revision: String
    ) {
        private var released = false

        // Single-use: only the first call can yield an HttpScope, and only for the very same ticket instance.
        @Synchronized fun release(
            currentTicket: OrkiCamShortReplyPolicy.FreshCaptures.Ticket,
            current: OrkiCamShortReplyPolicy.CaptureScope,
            captureId: String,
            currentRevision: String,
            stillFresh: Boolean
        ): HttpScope? {
            if (released) return null
            // Set before the checks, so a failed comparison also uses up the single chance and
            // later calls return null even with matching inputs.
            released = true
            return HttpScope(ticket, scope, id, revision).takeIf {
                currentTicket === ticket && current == scope && captureId == id &&
                    currentRevision == revision && current.valid() && revision.isNotBlank() && stillFresh
            }
        }
    }

    /**
     * Two nulls or two blank strings do not count as the same session.
     */
    fun sameRequestSession(expected: String?, current: String?) =
        !expected.isNullOrBlank() && !current.isNullOrBlank() && expected == current

    fun scopeForCapture(
        gates: Gates, first: Boolean, binding: OrkiBriefConfirmation.CaptureBinding?,
        current: OrkiBriefConfirmation.Scope?, captureId: String, now: Long
    ): OrkiCamShortReplyPolicy.CaptureScope? {
        // These cases return null rather than throwing; only a binding that expectedForRequest
        // refuses throws StaleReadback.
        if (!gates.ready || first || binding == null) return null
        val bound = binding.expectedForRequest(current, captureId, now, true)
            ?: throw OrkiBriefConfirmation.StaleReadback()
        return fromBound(bound)
    }

    fun fromBound(binding: OrkiBriefConfirmation.CaptureBinding): OrkiCamShortReplyPolicy.CaptureScope {
        // Accepts only version-1 write or communicate proposals that require confirmation, need no
        // screen, carry ORKI_WRITE and name the bound conversation.
        if (binding.proposal.serverBindingVersion != 1 ||
            binding.proposal.serverConversation != binding.scope.conversation ||
            !binding.proposal.confirm || binding.proposal.needsScreen ||
            binding.proposal.capability != "ORKI_WRITE" ||
            binding.proposal.actionClass !in setOf(
                "write",
                "communicate"
            )
        ) throw OrkiBriefConfirmation.StaleReadback()
        return OrkiCamShortReplyPolicy.CaptureScope(
            OrkiCamShortReplyPolicy.Scope(binding.scope.account, binding.scope.profileRevision),
            binding.scope.generation.toLong(), binding.scope.conversation, binding.proposal.token,
            binding.proposal.serverArgsDigest
        ).takeIf(OrkiCamShortReplyPolicy.CaptureScope::valid)
            ?: throw OrkiBriefConfirmation.StaleReadback()
    }

    fun route(
        gates: Gates, first: Boolean, boundReadback: Boolean,
        captureScope: OrkiCamShortReplyPolicy.CaptureScope?,
        ticketOpened: Boolean, tokens: List<OrkiSpeakerPolicy.Token>
    ): Route {
        // Closed gates, a first turn or a non-yes reply go to MAIN before any scope check, so they
        // are never rejected.
        if (!gates.ready || first || !OrkiCamShortReplyPolicy.isReplyYes(tokens)) { return Route.MAIN }
        if (!boundReadback) { return Route.MAIN }
        // Once readback is bound, a missing or invalid scope or an unopened ticket gives REJECT,
        // not MAIN; for example, a yes reply with a valid scope but ticketOpened false is
        // rejected.
        if (captureScope == null || !captureScope.valid() || !ticketOpened) { return Route.REJECT }
        return Route.CAM
    }
}
