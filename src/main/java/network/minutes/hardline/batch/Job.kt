/*
 * Holds the state of one on-chain transaction in a batch as a mutable record and round-trips it
 * through JSON. toJson writes every field under the same key that fromJson reads back, so a job
 * can be saved and restored between steps. Its status moves between the string constants in the
 * companion, and isFinal and the OPEN set sort it into finished or still in progress.
 */
package network.minutes.hardline.batch

import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.UUID

/**
 * One on-chain transaction inside a batch, covering one or more rows and
 * tracking its own status.
 */
class Job(
    val id: String = UUID.randomUUID().toString(),
    val mode: String = MODE_EVM,
    val code: String = "",
    val rowIds: MutableList<String> = ArrayList(),
    var chainId: Long = 0,
    var owner: String = "",
    var nonce: Long = -1,
    var frame: String = "",
    var txid: String = "",
    var networkName: String = "",
    var feeText: String = "",
    var status: String = ST_READY,
    var attempts: Int = 0,
    var resigns: Int = 0,
    var ambiguous: Boolean = false,
    var everPlaced: Boolean = false,
    var line: String = "",
    val tried: MutableList<String> = ArrayList(),
    var ref: Int = 0,
    var placedAt: Long = 0,
    var expectEndAt: Long = 0,
    var deadlineAt: Long = 0,
    var notBefore: Long = 0,
    var detail: String = ""
) {
    /**
     * Mode and status are plain strings, so stored JSON stays readable and an unrecognised value
     * still loads without error.
     */
    companion object {
        const val MODE_EVM = "evm"
        const val MODE_UTXO = "utxo"

        /**
         * FINAL counts sent as finished alongside confirmed, failed, unknown, skipped and
         * cancelled; only ready, resign and calling are in OPEN.
         */
        const val ST_READY = "ready"
        const val ST_CALLING = "calling"
        const val ST_SENT = "sent"
        const val ST_CONFIRMED = "confirmed"
        const val ST_FAILED = "failed"
        const val ST_UNKNOWN = "unknown"
        const val ST_SKIPPED = "skipped"
        const val ST_RESIGN = "resign"
        const val ST_CANCELLED = "cancelled"

        /** Finished states. */
        val FINAL = setOf(ST_CONFIRMED, ST_FAILED, ST_UNKNOWN, ST_SENT, ST_SKIPPED, ST_CANCELLED)

        /** States still in progress. */
        val OPEN = setOf(ST_READY, ST_RESIGN, ST_CALLING)

        /**
         * Only id is required, since getString throws JSONException when it is missing. Absent
         * fields fall back to MODE_EVM for mode, -1 for nonce, ST_READY for status, and otherwise
         * to 0, false or an empty string.
         */
        fun fromJson(o: JSONObject): Job = Job(
            id = o.getString("id"),
            mode = o.optString("mode", MODE_EVM),
            code = o.optString("code"),
            rowIds = fromJsonStrs(o.optJSONArray("rowIds")),
            chainId = o.optLong("chainId"),
            owner = o.optString("owner"),
            nonce = o.optLong("nonce", -1),
            frame = o.optString("frame"),
            txid = o.optString("txid"),
            networkName = o.optString("networkName"),
            feeText = o.optString("feeText"),
            status = o.optString("status", ST_READY),
            attempts = o.optInt("attempts"),
            resigns = o.optInt("resigns"),
            ambiguous = o.optBoolean("ambiguous"),
            everPlaced = o.optBoolean("everPlaced"),
            line = o.optString("line"),
            tried = fromJsonStrs(o.optJSONArray("tried")),
            ref = o.optInt("ref"),
            placedAt = o.optLong("placedAt"),
            expectEndAt = o.optLong("expectEndAt"),
            deadlineAt = o.optLong("deadlineAt"),
            notBefore = o.optLong("notBefore"),
            detail = o.optString("detail")
        )

        /**
         * A missing array gives an empty mutable list, so rowIds and tried are never null after
         * loading.
         */
        private fun fromJsonStrs(a: JSONArray?): MutableList<String> {
            val out = ArrayList<String>()
            if (a != null) for (i in 0 until a.length()) out.add(a.getString(i))
            return out
        }
    }

    /**
     * A status string found in neither FINAL nor OPEN counts as not final here.
     */
    val isFinal: Boolean get() = status in FINAL

    /**
     * The lists are written as JSONArrays and each key matches fromJson, so fromJson(job.toJson())
     * restores every field.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("mode", mode).put("code", code)
        .put("rowIds", JSONArray(rowIds))
        .put("chainId", chainId).put("owner", owner).put("nonce", nonce)
        .put("frame", frame).put("txid", txid)
        .put("networkName", networkName).put("feeText", feeText)
        .put("status", status).put("attempts", attempts).put("resigns", resigns)
        .put("ambiguous", ambiguous).put("everPlaced", everPlaced)
        .put("line", line).put("tried", JSONArray(tried))
        .put("ref", ref).put("placedAt", placedAt).put("expectEndAt", expectEndAt)
        .put("deadlineAt", deadlineAt).put("notBefore", notBefore)
        .put("detail", detail)
}
