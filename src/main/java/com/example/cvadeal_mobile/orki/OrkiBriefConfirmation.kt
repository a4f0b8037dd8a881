/*
 * Lets one confirmation readback authorize at most one photo capture. arm stores a pending
 * readback only after an audible, eligible confirmation. observeProposal marks it revoked if the
 * scope or proposal changes. consumeForCapture takes it exactly once and turns it into a
 * CaptureBinding, which later requests check through expectedForRequest. Every method that reads
 * or writes pending is synchronized on the instance.
 */
package com.example.cvadeal_mobile.orki

/**
 * One valid confirmation readback may authorize at most one fresh photo capture.
 *
 * The object owns both the pending authorization and the capture transaction.
 */
class OrkiBriefConfirmation {

    enum class ReplyMode { CONFIRMATION, CLARIFICATION, DICTATION, PHONE, NONE }

    data class Scope(
        val account: String,
        val profileRevision: String,
        val generation: Int,
        val conversation: String
    )

    data class Proposal(
        val action: String,
        val argsJson: String,
        val token: String,
        val prompt: String,
        val capability: String?,
        val actionClass: String?,
        val confirm: Boolean,
        val needsScreen: Boolean,
        val serverBindingVersion: Int,
        val serverArgsDigest: String,
        val serverConversation: String
    )

    class CaptureBinding(
        val scope: Scope,
        val proposal: Proposal,
        val captureId: String,
        val openedAtMs: Long,
        private val expiresAtMs: Long,
        private val validAtOpen: Boolean
    ) {
        /**
         * The capture window ends at the readback's original expiry, not TTL_MS after the capture
         * opens; a binding with validAtOpen false never matches.
         */
        fun matches(current: Scope, id: String, nowMs: Long): Boolean =
            validAtOpen && current == scope && id == captureId &&
                id.isNotBlank() && nowMs >= openedAtMs && nowMs < expiresAtMs

        fun expectedForRequest(
            current: Scope?,
            id: String,
            nowMs: Long,
            remoteContractReady: Boolean
        ): CaptureBinding? {
            // When the remote contract is not ready, this returns null instead of throwing, so the
            // caller gets no binding.
            if (!remoteContractReady) return null
            // A null or changed scope, a different capture id, or a time outside the window throws
            // StaleReadback.
            if (current == null || !matches(current, id, nowMs)) throw StaleReadback()
            return this
        }
    }

    class StaleReadback : IllegalStateException("The consumed confirmation readback is no longer current")

    private data class Readback(
        val scope: Scope,
        val proposal: Proposal,
        val completedAtMs: Long,
        val expiresAtMs: Long,
        val revoked: Boolean = false
    )

    private var pending: Readback? = null

    fun eligible(scope: Scope?, proposal: Proposal?, mode: ReplyMode, nowMs: Long): Boolean {
        if (mode != ReplyMode.CONFIRMATION || scope == null || proposal == null) return false
        // The upper bound on nowMs keeps nowMs + TTL_MS in arm from overflowing. The digest must
        // be exactly 64 lowercase hex characters, and the literal token "null" is rejected.
        return scope.account.isNotBlank() && scope.profileRevision.isNotBlank() &&
            scope.conversation.isNotBlank() && scope.generation >= 0 && nowMs >= 0 && nowMs <= Long.MAX_VALUE - TTL_MS &&
            proposal.action.isNotBlank() && proposal.argsJson.isNotBlank() && proposal.prompt.isNotBlank() &&
            proposal.token.isNotBlank() && proposal.token != "null" &&
            proposal.confirm && !proposal.needsScreen &&
            proposal.capability == "ORKI_WRITE" &&
            proposal.actionClass in setOf("write", "communicate") &&
            proposal.serverBindingVersion == CONTRACT_VERSION &&
            proposal.serverConversation == scope.conversation &&
            Regex("[a-f0-9]{64}").matches(proposal.serverArgsDigest)
    }

    fun confirmationHintAllowed(
        profileEnabled: Boolean,
        asksUser: Boolean,
        confirmsAction: Boolean,
        needsScreen: Boolean,
        mode: ReplyMode
    ) = profileEnabled &&
        asksUser &&
        confirmsAction &&
        !needsScreen &&
        mode == ReplyMode.CONFIRMATION

    /**
     * A short yes is offered only when a camera profile exists and the same eligibility checks as
     * arm pass.
     */
    fun canOfferShortYes(
        hasCamProfile: Boolean,
        scope: Scope?,
        proposal: Proposal?,
        mode: ReplyMode,
        nowMs: Long
    ) = hasCamProfile && eligible(scope, proposal, mode, nowMs)

    @Synchronized
    fun arm(
        scope: Scope?,
        proposal: Proposal?,
        mode: ReplyMode,
        audibleComplete: Boolean,
        nowMs: Long
    ): Boolean {
        // Clearing first means a failed arm also discards any earlier readback.
        pending = null
        if (!audibleComplete || !eligible(scope, proposal, mode, nowMs)) return false
        // eligible returns false for a null scope or proposal, so these checks do not throw here.
        pending = Readback(checkNotNull(scope), checkNotNull(proposal), nowMs, nowMs + TTL_MS)
        return true
    }

    @Synchronized
    fun observeProposal(scope: Scope?, proposal: Proposal?) {
        val value = pending ?: return
        // Data-class equality means a change to any field revokes the readback. It is kept rather
        // than cleared, so a later consume still spends it and fails.
        if (value.scope != scope || value.proposal != proposal) pending = value.copy(revoked = true)
    }

    /** Consume once, including after expiry or forged/stale state, so attempts fail closed. */
    @Synchronized
    fun consumeForCapture(scope: Scope?, captureId: String, nowMs: Long): CaptureBinding? {
        val value = pending ?: return null
        // Cleared before validation, so a second call returns null.
        pending = null
        val validAtOpen = !value.revoked && value.scope == scope &&
            captureId.isNotBlank() && nowMs >= value.completedAtMs && nowMs < value.expiresAtMs
        // Even an invalid readback yields a binding with validAtOpen false. For example, a
        // readback armed at 1000 expires at 31000, so a consume at 31000 is not valid.
        return CaptureBinding(value.scope, value.proposal, captureId, nowMs, value.expiresAtMs, validAtOpen)
    }

    @Synchronized fun clear() { pending = null }

    companion object {
        const val REMOTE_BINDING_CONTRACT_READY = true
        const val CONTRACT_VERSION = 1
        /**
         * Thirty seconds from arming until the readback expires.
         */
        const val TTL_MS = 30_000L
    }
}
