package network.minutes.hardline.batch

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * CSV import/parse for a BATCH payment. Pure logic — no I/O except [read] (uses a
 * [Context] ContentResolver). Fully local.
 *
 * Format: header `network,address,amount,note`, one payment per row; the `note` is
 * optional (a 3-column header drops it). Values may be quoted (RFC-4180-ish); a quoted
 * field can contain commas, and "" inside quotes is a literal quote.
 */
object BatchCsv {

    /** What [parse] returns. [fileError] is set when the file as a whole cannot be used. */
    data class Parsed(val rows: List<Row>, val fileError: String?)

    const val HEADER = "network,address,amount,note"

    /** Example CSV content. */
    val EXAMPLE = listOf(
        HEADER,
        "base-usdc,0x52908400098527886E0F7030069857D2E4169EE7,25.50,March rent",
        "eth,0x8617E340B3D01FA5F11F306F4090FD50E238070D,0.015,",
        "btc,bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4,0.0012,\"Invoice 114, paid\"",
    )

    const val MAX_BYTES = 1 shl 20   // 1 MB: a payment list is a small text file.
    private const val MAX_FIELD = 200        // longest value kept from one field.

    fun read(ctx: Context, uri: Uri): Parsed {
        val bytes: ByteArray = try {
            ctx.contentResolver.openInputStream(uri).use { input ->
                if (input == null) return Parsed(emptyList(), "That file could not be opened.")
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size check runs after each write, so a file of exactly MAX_BYTES is
                    // accepted and reading stops at the first chunk that goes past it.
                    if (out.size() > MAX_BYTES) {
                        return Parsed(emptyList(),
                            "That file is larger than 1 MB. A payment list is a small text file; check you picked the right one.")
                    }
                }
                out.toByteArray()
            }
        } catch (e: Exception) {
            // Any failure to open or read, such as a missing file or a denied permission, ends up
            // here as a whole-file error.
            return Parsed(emptyList(), "That file could not be read. Try copying it to the phone first.")
        }
        val text = decodeUtf8(bytes)
            ?: return Parsed(emptyList(), "That file is not a plain text CSV. Save it as CSV (UTF-8) and try again.")
        return parse(text)
    }

    /** Strict UTF-8 (a malformed byte sequence fails). A NUL byte makes it not a text
     *  CSV either. Null means not plain text. */
    private fun decodeUtf8(bytes: ByteArray): String? {
        // A NUL byte is valid UTF-8, so it is rejected before decoding.
        if (bytes.any { it == 0.toByte() }) return null
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    fun parse(textIn: String): Parsed {
        // Drop a byte-order mark; accept \r\n, \n and \r line endings.
        val text = textIn.removePrefix("\uFEFF")
        // "\r\n" is listed first so a CRLF ending counts as one break; otherwise it would add an
        // empty line and shift the line numbers shown to the user.
        val lines = text.split("\r\n", "\n", "\r")
        val rows = mutableListOf<Row>()
        var hasNote = false
        var seenHeader = false
        lines.forEachIndexed { idx, rawLine ->
            val lineNo = idx + 1
            val line = rawLine.trim()
            // Blank lines and "#" lines are skipped, including before the header.
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val cols = splitCsv(line)

            if (!seenHeader) {
                // The header is matched case-insensitively and ignores spaces around names, but
                // column order is fixed. An unclosed quote becomes an empty list, which fails the
                // check.
                val head = (cols ?: emptyList()).map { it.trim().lowercase(Locale.ROOT) }
                hasNote = head == listOf("network", "address", "amount", "note")
                if (!hasNote && head != listOf("network", "address", "amount")) {
                    return Parsed(emptyList(),
                        "The first line must be the header \"$HEADER\" (line $lineNo reads \"${line.take(60)}\"). Check the column names and order.")
                }
                seenHeader = true
                return@forEachIndexed
            }

            // This is checked before adding, so exactly 200 rows pass and a 201st fails the whole
            // file. Rows with an issue count too.
            if (rows.size >= 200) {
                return Parsed(emptyList(),
                    "That file has more than 200 payments. Split it into smaller lists.")
            }
            val expected = if (hasNote) 4 else 3
            val row = Row(line = lineNo)
            if (cols == null) {
                row.issue = "A quote is not closed on this line."
                // The raw line is kept in the address so the user can see which row failed.
                row.address = line.take(MAX_FIELD)
            } else {
                row.code = cols.getOrElse(0) { "" }.trim().take(MAX_FIELD)
                row.address = cols.getOrElse(1) { "" }.trim().take(MAX_FIELD)
                row.amount = cols.getOrElse(2) { "" }.trim().take(MAX_FIELD)
                row.note = (if (hasNote) cols.getOrElse(3) { "" } else "").trim().take(MAX_FIELD)
                // Under a 4-column header, a 3-column row is accepted with an empty note. Any
                // other count is flagged, but the values are still filled in.
                if (cols.size != expected && !(hasNote && cols.size == 3)) {
                    row.issue = "Expected $expected columns (network,address,amount,note), found ${cols.size}."
                }
            }
            rows.add(row)
        }
        if (!seenHeader) {
            return Parsed(emptyList(), "That file is empty. The first line must be \"$HEADER\".")
        }
        if (rows.isEmpty()) {
            return Parsed(emptyList(), "That file has the header but no payments.")
        }
        return Parsed(rows, null)
    }

    /** Split one CSV line; null when a quoted field never closes. */
    private fun splitCsv(line: String): List<String>? {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        // A quote anywhere toggles quoting, so `a,"b,c",""""` gives [a] [b,c] ["].
        while (i < line.length) {
            val c = line[i]
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"'); i++          // escaped quote
                    } else inQuotes = false
                } else cur.append(c)
            } else {
                when (c) {
                    '"' -> inQuotes = true
                    ',' -> { out.add(cur.toString()); cur.setLength(0) }
                    else -> cur.append(c)
                }
            }
            i++
        }
        if (inQuotes) return null
        // The last field is always added, so "a," yields two fields.
        out.add(cur.toString())
        return out
    }
}
