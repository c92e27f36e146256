/*
 * Holds one batch's state (phase, pause fields, timestamps, rows, jobs and UTXO states) and
 * converts it to and from JSON. Lookups scan the lists linearly by id. The toJson and fromJson
 * methods agree on key names, so a batch survives a round trip; an absent pauseJob goes out as an
 * empty string and comes back as null.
 */
package network.minutes.hardline.batch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The whole of a batch: spreadsheet [rows] plus derived [Job]s, plus the UTXO states.
 *
 * This is plain data.
 */
class Batch(
    var phase: String = PHASE_EDIT,
    val rows: MutableList<Row> = mutableListOf(),
    val jobs: MutableList<Job> = mutableListOf(),
    val utxoStates: MutableMap<String, String> = mutableMapOf(),
    /**
     * Why the batch is PAUSED: user | locked | permission | failed | unknown, or empty.
     */
    var pauseReason: String = "",
    /**
     * The job the pause is pinned to, or null when it pertains to the whole batch.
     */
    var pauseJob: String? = null,
    var pauseRequested: Boolean = false,
    var stopRequested: Boolean = false,
    var startedAt: Long = 0,
    var finishedAt: Long = 0
) {
    /**
     * Yields null when id is null or no job has that id; if ids repeat, the first job in list
     * order wins.
     */
    fun job(id: String?): Job? = id?.let { jobId -> jobs.find { it.id == jobId } }

    /**
     * Null when the row has no jobId or its jobId matches no job.
     */
    fun jobOf(row: Row): Job? = job(row.jobId)

    fun row(id: String): Row? = rows.find { it.id == id }

    fun toJson(): JSONObject = JSONObject().apply {
        // A null pauseJob is written as "" so the key is always present; fromJson turns "" back
        // into null.
        put("v", 1); put("phase", phase); put("pauseReason", pauseReason); put("pauseJob", pauseJob ?: "")
        put("pauseRequested", pauseRequested); put("stopRequested", stopRequested)
        put("startedAt", startedAt); put("finishedAt", finishedAt)
        put("rows", JSONArray().also { a -> rows.forEach { a.put(it.toJson()) } })
        put("jobs", JSONArray().also { a -> jobs.forEach { a.put(it.toJson()) } })
        put("utxo", JSONObject().also { o -> utxoStates.forEach { (k, v) -> o.put(k, v) } })
    }

    companion object {
        const val PHASE_EDIT = "edit"
        const val PHASE_RUNNING = "running"
        const val PHASE_PAUSED = "paused"
        const val PHASE_DONE = "done"

        /** Batch-level pause reasons. */
        const val PAUSE_USER = "user"
        const val PAUSE_LOCKED = "locked"
        const val PAUSE_PERMISSION = "permission"
        const val PAUSE_FAILED = "failed"
        const val PAUSE_UNKNOWN = "unknown"

        /** Row limit for a batch. */
        const val MAX_ROWS = 200

        /**
         * Any missing key falls back to the constructor default, so an empty object yields a fresh
         * batch in the edit phase with no rows, jobs or UTXO states.
         */
        fun fromJson(o: JSONObject): Batch {
            val b = Batch(
                phase = o.optString("phase", PHASE_EDIT),
                pauseReason = o.optString("pauseReason", ""),
                pauseJob = o.optString("pauseJob", "").takeIf { it.isNotEmpty() },
                pauseRequested = o.optBoolean("pauseRequested", false),
                stopRequested = o.optBoolean("stopRequested", false),
                startedAt = o.optLong("startedAt", 0),
                finishedAt = o.optLong("finishedAt", 0)
            )
            // Rows and jobs are appended in array order, keeping their saved order.
            o.optJSONArray("rows")?.let { a -> for (i in 0 until a.length()) b.rows.add(Row.fromJson(a.getJSONObject(i))) }
            o.optJSONArray("jobs")?.let { a -> for (i in 0 until a.length()) b.jobs.add(Job.fromJson(a.getJSONObject(i))) }
            o.optJSONObject("utxo")?.let { u -> for (k in u.keys()) b.utxoStates[k] = u.getString(k) }
            return b
        }
    }
}
