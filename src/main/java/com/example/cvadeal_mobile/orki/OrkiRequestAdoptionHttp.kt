/*
 * Validates request-adoption records for an HTTP exchange. conversation checks a NewRequest and
 * names its conversation from a SHA-256 hash of the nonce. receipt builds the outgoing JSON.
 * acknowledgementMatches and firstResponseAllowed compare what comes back against the same
 * request. receipt runs conversation first, so an invalid request throws before any JSON is built.
 */
package com.example.cvadeal_mobile.orki

import java.security.MessageDigest

import org.json.JSONObject

internal object OrkiRequestAdoptionHttp {
    const val QA_URL = "http://127.0.0.1:3034"
    /**
     * Accepts only lowercase hex in UUID layout, so an uppercase nonce fails.
     */
    private val NONCE = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
    val requestAdoptionReady get() = OrkiPrivateVoiceCapabilities.adoptionBuildEnabled
    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, 64 characters in
     * all.
     */
    fun digest(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun conversation(request: OrkiRequestAdoption.NewRequest): String {
        require(request.purpose == OrkiRequestAdoption.PURPOSE &&
            !request.executionConsent && NONCE.matches(request.nonce) &&
            request.scope.valid() && request.body.isNotBlank() &&
            request.body.length <= OrkiRequestAdoption.MAX_TEXT && digest(request.body) == request.requestDigest)
        // Keeps the first 40 of the 64 hex digits after the prefix.
        return "voz-adopt-${digest(request.nonce).take(40)}"
    }

    fun receipt(request: OrkiRequestAdoption.NewRequest): JSONObject {
        conversation(request)
        return JSONObject().put("purpose", request.purpose).put("nonce", request.nonce)
            .put("requestDigest", request.requestDigest).put("executionConsent", false)
    }

    fun acknowledgementMatches(
        raw: Any?,
        request: OrkiRequestAdoption.NewRequest,
        conversationId: String
    ) = (raw as? JSONObject)?.let {
        // Exactly five keys are required, so any extra field fails the match.
        it.length() == 5 &&
            it.opt("purpose") == OrkiRequestAdoption.PURPOSE &&
            it.opt("nonce") == request.nonce &&
            it.opt("requestDigest") == request.requestDigest &&
            it.opt("executionConsent") == false &&
            it.opt("conversationId") == conversationId &&
            conversationId == conversation(request)
    } ?: false

    fun firstResponseAllowed(
        turn: JSONObject,
        request: OrkiRequestAdoption.NewRequest,
        conversationId: String
    ): Boolean {
        // Both message and text must echo the body exactly.
        if (turn.opt("message") != request.body || turn.opt("text") != request.body) return false
        val act = turn.optJSONObject("act") ?: return false
        if (!acknowledgementMatches(
                act.opt("requestAdoptionAcknowledgement"),
                request,
                conversationId
            )
        ) return false
        val action = act.optJSONObject("action")
        val directPresentation = action?.opt("capability") == "ORKI_READ"
        // Any non-read action that asks for user confirmation is refused.
        if (!directPresentation && action?.opt("userConfirmation") == true) return false
        // Passes when the turn yields no execution receipt, or when the action is an ORKI_READ
        // presentation.
        return OrkiExecutionReceipt.fromTurn(turn) == null || directPresentation
    }
}
