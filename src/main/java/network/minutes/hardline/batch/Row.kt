package network.minutes.hardline.batch

import java.util.UUID

import org.json.JSONObject

/**
 * One line of a batch. The [id] is a random UUID unless one is given.
 * Amount is kept as a string, as entered.
 *
 * [line] records the line number the row came from.
 */
class Row(
    val id: String = UUID.randomUUID().toString(),
    var code: String = "",
    var address: String = "",
    var amount: String = "",
    var note: String = "",
    /** The reason this row can't be sent, or empty. */
    var issue: String = "",
    var line: Int = 0,
    /** The job that carries this row, or null. */
    var jobId: String? = null,
) {
    /**
     * A null jobId is written as an empty string, and fromJson reads it back as null, so an empty
     * jobId does not survive a round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("code", code).put("address", address)
        .put("amount", amount).put("note", note)
        .put("issue", issue).put("line", line).put("jobId", jobId ?: "")

    companion object {
        // Only id is required: getString throws when it is missing, while the other fields fall
        // back to empty or 0.
        fun fromJson(o: JSONObject): Row = Row(
            id = o.getString("id"),
            code = o.optString("code"),
            address = o.optString("address"),
            amount = o.optString("amount"),
            note = o.optString("note"),
            issue = o.optString("issue"),
            line = o.optInt("line", 0),
            jobId = o.optString("jobId", "").ifEmpty { null },
        )
    }
}
