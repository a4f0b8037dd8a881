/*
 * Holds at most one pending screen handoff and one receipt in shared process-wide state, and every
 * method that changes them is synchronized. offer checks a confirmation response and its plan in
 * detail, then stores a JSON payload tied to a session hash from sessionBinding. take hands that
 * payload out once and moves it into the receipt slot. claimReceipt then uses up that receipt
 * once, so the calls must run in the order offer, take, claimReceipt, and any new offer or clear
 * drops both slots.
 */
package com.example.cvadeal_mobile.orki

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object OrkiScreenHandoff {
    /**
     * binding is the session hash, expiresAt is in epoch milliseconds, nonce is the receipt nonce
     * also written into json, and json is the serialized handoff that take returns.
     */
    private data class Pending(val binding: String, val expiresAt: Long, val nonce: String, val traceId: String, val json: String)
    data class ReceiptTicket(val traceId: String)
    /**
     * Set by offer and emptied by take; receipt is set by take and emptied by claimReceipt.
     */
    private var pending: Pending? = null
    private var receipt: Pending? = null

    // Hex SHA-256 of the server URL and token, used to tie a handoff to one session.
    fun sessionBinding(baseUrl: String?, token: String?): String? {
        if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) return null
        // Encoding both values as JSON escapes and separates them, so a url "ab" with token "c"
        // hashes differently from a url "a" with token "bc".
        val canonical = JSONObject().put("url", baseUrl).put("token", token).toString()
        return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Synchronized fun clear() { pending = null; receipt = null }

    // Stores a screen handoff only for a fresh, single-step batch write plan that still needs on-screen confirmation.
    @Synchronized
    fun offer(
        data: JSONObject,
        binding: String?,
        now: Long = System.currentTimeMillis(),
        traceId: String = UUID.randomUUID().toString(),
        conversationId: String = "voz",
    ): Boolean {
        // Clearing first means an offer that is turned down still throws away any earlier handoff
        // and receipt.
        pending = null; receipt = null
        // Accepts "voz" exactly, or "voz-adopt-" followed by 40 lowercase hex characters.
        val validConversation = Regex("voz|voz-adopt-[a-f0-9]{40}").matches(conversationId)
        if (!validConversation || binding.isNullOrBlank() || data.optBoolean("terminal") || (data.has("ok") && !data.optBoolean("ok"))) return false
        if (data.optString("kind") != "confirmation") return false
        val action = data.optJSONObject("action") ?: return false
        val proposal = OrkiProposal.from(action) ?: return false
        if (proposal.name != "contextual_plan_step" || !proposal.needsScreen || proposal.boundedVoiceConfirmation ||
            proposal.voiceConfirmationAllowed || !proposal.confirm || proposal.capability != "ORKI_WRITE" ||
            proposal.token.isNullOrBlank() || proposal.token == "null" || proposal.token.length > 512) return false
        val plan = data.optJSONObject("plan") ?: return false
        val observedAt = plan.optLong("updatedAt", -1L)
        // The plan must be no more than five minutes old and not dated in the future; with
        // updatedAt 1,000,000 it is accepted for now from 1,000,000 to 1,300,000.
        if (observedAt < 0L || now < observedAt || now - observedAt > 5L * 60 * 1000 ||
            plan.optString("conversationId") != conversationId ||
            plan.optJSONObject("evaluation")?.optBoolean("accepted") != true || (plan.has("clarification") && !plan.isNull("clarification"))) return false
        val org = plan.optString("organizationId"); val user = plan.optString("userId")
        // The plan id and a positive revision must match the planId and revision the proposal
        // carries.
        if (org.isBlank() || org.length > 128 || user.isBlank() || user.length > 128 ||
            plan.optString("id").isBlank() || plan.optString("id").length > 128 ||
            plan.optString("id") != proposal.args.optString("planId") ||
            plan.optInt("revision") <= 0 || plan.optInt("revision") != proposal.args.optInt("revision")) return false
        val steps = plan.optJSONArray("steps") ?: return false
        if (steps.length() != 1) return false
        val step = steps.optJSONObject(0) ?: return false
        val underlying = step.optString("action")
        // The step must be the one the proposal names, still waiting for confirmation, with the
        // same token, and with no receipt or executionKey yet.
        if (underlying !in setOf("completar_tareas", "eliminar_tareas") || step.optString("id").isBlank() || step.optString("id").length > 128 ||
            step.optString("id") != proposal.args.optString("stepId") ||
            step.optString("status") != "pending_confirmation" ||
            step.optString("confirmationToken") != proposal.token ||
            (step.has("receipt") && !step.isNull("receipt")) ||
            (step.has("executionKey") && !step.isNull("executionKey"))) return false
        if (step.optJSONObject("tool")?.optString("capability") != "ORKI_WRITE" ||
            step.optJSONObject("tool")?.optString("actionClass") != proposal.actionClass) return false
        val batch = step.optJSONObject("batch") ?: return false
        val count = batch.optInt("count"); val args = batch.optJSONObject("args") ?: return false
        val ids = args.optJSONArray("taskIds") ?: return false
        val titles = args.optJSONArray("titles") ?: return false
        val scope = args.optJSONObject("scope") ?: return false
        // count must be from 11 to 500 inclusive, and both arrays must hold exactly count entries.
        if (count !in 11..<501 || ids.length() != count || titles.length() != count ||
            scope.optString("organizationId") != org || !Regex("^[a-f0-9]{64}$").matches(args.optString("snapshot"))) return false
        // With no clientId in scope, the batch may only target tasks assigned to this same user.
        if (!scope.has("clientId") && scope.optString("assignedToId") != user) return false
        val seen = HashSet<String>()
        for (i in 0 until count) {
            val id = ids.opt(i) as? String ?: return false
            val title = titles.opt(i) as? String ?: return false
            // seen.add returns false for a repeated id, so duplicate task ids reject the whole
            // offer.
            if (id.isBlank() || id.length > 128 || !seen.add(id) || title.isBlank() || title.length > 1024) return false
        }
        // The copy is parsed again from text, so setting userConfirmation does not change the
        // caller's action object.
        val copy = JSONObject(action.toString()).put("userConfirmation", false)
        // Expiry counts from the plan's updatedAt and not from now, so an offer made four minutes
        // in lasts about one more minute.
        val expires = observedAt + 5L * 60 * 1000
        val receiptNonce = UUID.randomUUID().toString()
        val handoff = JSONObject()
            .put("conversationId", conversationId)
            .put("organizationId", org)
            .put("userId", user)
            .put("expiresAt", expires)
            .put("updatedAt", observedAt)
            .put("underlyingAction", underlying)
            .put("count", count)
            .put("titles", titles)
            .put("proposal", copy)
            .put("receiptNonce", receiptNonce)
            .toString()
        if (handoff.length > 262144) return false
        pending = Pending(binding, expires, receiptNonce, traceId, handoff); return true
    }

    @Synchronized
    fun take(binding: String?, now: Long = System.currentTimeMillis()): String? {
        // pending is emptied before any check, so each handoff can be taken at most once, even by
        // a caller that fails the check.
        val value = pending
        pending = null
        if (value == null) return null
        // A wrong binding or an expired handoff also drops any older receipt, so it cannot be
        // claimed afterwards.
        if (binding == null || value.binding != binding || now > value.expiresAt) {
            receipt = null
            return null
        }
        receipt = value
        return value.json
    }

    @Synchronized
    fun claimReceipt(nonce: String?, binding: String?, now: Long = System.currentTimeMillis()): ReceiptTicket? {
        val value = receipt
        // The receipt is used up on every call, including one that fails.
        receipt = null
        if (value == null || binding == null || value.binding != binding ||
            nonce != value.nonce || now > value.expiresAt) return null
        return ReceiptTicket(value.traceId)
    }
}
