/*
 * Validates the result of a do action and turns it into a success flag with a user-facing line.
 * The result comes either from a turn's inline payload or from a fallback call. fromTurn returns
 * null when there is no inline result, and JSONObject.NULL for an unusable one, which inline()
 * rejects. Both inline() and obtain() run parse(), so a malformed body throws Incomplete before
 * any status and data are returned.
 */
package com.example.cvadeal_mobile.orki

import org.json.JSONObject

/** Extracción del resultado de `do`: lo que no se puede comprobar lanza Incomplete. */
internal object OrkiExecutionReceipt {
    const val UNVERIFIED =
        "No pude comprobar el resultado de ese pedido. No lo repitas; revisá su estado " +
            "antes de intentar otra vez."

    class Incomplete : IllegalStateException(UNVERIFIED)

    fun fromTurn(turn: JSONObject): Any? {
        if (!turn.has("inline")) return null
        val inline = turn.optJSONObject("inline") ?: return JSONObject.NULL
        if (inline.has("do")) return inline.opt("do") ?: JSONObject.NULL
        return null
    }

    fun inline(raw: Any?, confirmed: Boolean): Pair<Int, JSONObject>? {
        if (raw == null) return null
        val obj = raw as? JSONObject ?: throw Incomplete()
        val status = (obj.opt("status") as? Number) ?: throw Incomplete()
        val code = status.toInt()
        // Status must be a whole number: 200.5 truncates to 200 but fails the Double comparison
        // and throws.
        if (status.toDouble() != code.toDouble() || code !in 200..599) throw Incomplete()
        // Only the JSON boolean true passes; the string "true" or a missing key throws.
        if (confirmed && obj.opt("confirmed") != true) throw Incomplete()
        val data = obj.optJSONObject("data") ?: throw Incomplete()
        // Called only for validation; the Result is discarded.
        parse(code, data)
        return code to data
    }

    fun obtain(
        raw: Any?,
        confirmed: Boolean,
        fallback: () -> Pair<Int, JSONObject>
    ): Pair<Int, JSONObject> {
        return inline(raw, confirmed) ?: fallback().also { (code, data) ->
            parse(code, data)
        }
    }

    data class Result(val ok: Boolean, val line: String)

    fun parse(status: Int, data: JSONObject): Result {
        if (status !in 200..599) throw Incomplete()
        if (data.opt("ok") == true) {
            if (status !in 200..299) throw Incomplete()
            return Result(true, data.parseText("summary") ?: throw Incomplete())
        }
        /**
         * With ok neither true nor false, only a non-2xx body without an ok key continues. Status
         * 500 with error "x" gives Result(false, "x"), while 200 without ok, or with ok "yes",
         * throws.
         */
        if (data.opt("ok") != false && (status < 300 || data.has("ok"))) {
            throw Incomplete()
        }
        val error = data.parseText("error") ?: throw Incomplete()
        /**
         * A 409 in_flight reply prefers its summary and falls back to error when the summary is
         * blank or missing.
         */
        val reported = if (status == 409 && data.opt("code") == "in_flight") {
            data.parseText("summary") ?: error
        } else {
            error
        }
        val resolved = when {
            reported.contains("Faltan slots obligatorios") ->
                "Faltan datos para completar la acción. ¿Me decís los detalles?"
            else -> reported
        }
        return Result(false, resolved)
    }

    /**
     * Non-string and whitespace-only values count as missing.
     */
    private fun JSONObject.parseText(key: String): String? =
        (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

    /** Exige igualdad exacta, sin prefijo ni envoltorio. */
    fun sameReplyScope(
        expected: OrkiBriefConfirmation.CaptureBinding,
        current: OrkiBriefConfirmation.Scope?,
        captureId: String
    ): Boolean =
        current != null && current == expected.scope &&
            captureId.isNotBlank() && captureId == expected.captureId
}
