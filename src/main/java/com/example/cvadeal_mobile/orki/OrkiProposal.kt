/*
 * Parses a proposed action from JSON into an immutable OrkiProposal and derives three properties
 * from its fields: whether it sends a WhatsApp message, whether a spoken confirmation is tied to
 * one exact plan step, and whether it needs on-screen confirmation. from returns null for a null
 * object or a blank name, and the other fields fall back to empty or false values.
 */
package com.example.cvadeal_mobile.orki

import org.json.JSONObject

data class OrkiProposal(
    val name: String,
    val args: JSONObject,
    val prompt: String,
    val token: String?,
    val confirm: Boolean,
    val actionClass: String?,
    val capability: String?,
    val kind: String?,
    val userConfirmation: Boolean,
    val voiceConfirmationAllowed: Boolean = false,
    val explicitUserIntent: Boolean = false,
) {
    val isSend: Boolean get() = name == "enviar_whatsapp" || name == "programar_whatsapp"

    val boundedVoiceConfirmation: Boolean
        get() = name == "contextual_plan_step" && voiceConfirmationAllowed && confirm &&
            capability == "ORKI_WRITE" && !token.isNullOrBlank() && token != "null" &&
            args.optString("planId").isNotBlank() && args.optString("stepId").isNotBlank() &&
            args.optInt("revision") > 0

    val needsScreen: Boolean
        get() = (actionClass == "destructive" || actionClass == "mass") && !boundedVoiceConfirmation

    companion object {
        fun from(raw: JSONObject?): OrkiProposal? {
            if (raw == null) return null
            val name = raw.optString("name").trim()
            if (name.isEmpty()) return null
            return OrkiProposal(
                name = name,
                args = raw.optJSONObject("args") ?: JSONObject(),
                prompt = raw.optOptionalString("prompt") ?: "",
                token = raw.optOptionalString("token"),
                confirm = raw.optBoolean("confirm"),
                actionClass = raw.optOptionalString("actionClass"),
                capability = raw.optOptionalString("capability"),
                kind = raw.optOptionalString("kind"),
                userConfirmation = raw.optBoolean("userConfirmation"),
                voiceConfirmationAllowed = raw.optBoolean("voiceConfirmationAllowed"),
                explicitUserIntent = raw.optBoolean("explicitUserIntent"),
            )
        }

        private fun JSONObject.optOptionalString(key: String): String? =
            optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
}
