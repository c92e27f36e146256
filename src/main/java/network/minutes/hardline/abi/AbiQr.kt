package network.minutes.hardline.abi

import java.util.Base64
import java.util.HashMap
import java.util.zip.Deflater
import java.util.zip.Inflater

/** Animated-QR transport for an ABI: the JSON is raw-deflated, base64url-encoded and split into parts
 *  that are scanned one after another until every piece has been read.
 *
 *  Per-part framing is `TABI1:<index>/<total>:<crc16>:<payload>`, with a 1-based index and the CRC
 *  covering the whole assembled payload. */
object AbiQr {
    const val PREFIX = "TABI1:"
    /** Largest size an uncompressed ABI may inflate to, so that no zip bomb is read into memory. */
    const val MAX_INFLATED = 256 * 1024

    /**
     * Inflates a chunk at a time into a buffer and refuses as soon as the output passes
     * [MAX_INFLATED], so an oversized body is stopped before it is fully built.
     */
    private fun inflate(body: ByteArray): String {
        val inflater = Inflater(/* nowrap = true: raw deflate, no zlib header, same as encode */ true)
        inflater.setInput(body)
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // No output while the inflater waits for more input means the stream ended early.
                // A preset dictionary is never supplied here. In either case the loop would
                // otherwise spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw IllegalArgumentException("This QR isn't an ABI TELRPC can read.")
                out.write(buf, 0, n)
                // The size is checked after every write, so at most one 8192-byte buffer past the
                // limit is ever held.
                if (out.size() > MAX_INFLATED) throw IllegalArgumentException("This ABI is too large.")
            }
        } finally {
            inflater.end()  // native zlib memory never waits for a GC that may not be coming
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /** CRC-16/CCITT-FALSE — short, cheap, and strong enough to catch a stray frame. This is a
     *  transport check, NOT a MAC. */
    fun crc16(text: String): Int {
        var crc = 0xffff
        for (c in text) {
            // The body is base64url, so each char is one ASCII byte fed into the high byte.
            crc = crc xor (c.code shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1; crc = crc and 0xffff }
        }
        return crc
    }

    /** Raw-deflate the JSON and split it into [partChars]-character parts. A small ABI is one part. */
    fun encode(json: String, partChars: Int = 900): List<String> {
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true)
        deflater.setInput(json.toByteArray(Charsets.UTF_8))
        deflater.finish()
        val baos = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!deflater.finished()) baos.write(buf, 0, deflater.deflate(buf))
        deflater.end()  // same discipline as inflate: never wait for a GC that may not be coming
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(baos.toByteArray())

        // An empty body still yields one frame, because a total of 0 is refused by parsePart.
        val chunks = body.chunked(partChars).let { if (it.isEmpty()) listOf("") else it }
        val crc = crc16(body)
        // The CRC is written as five decimal digits, which fits 65535. For example, 42 is written
        // as "00042".
        return chunks.mapIndexed { i, c -> "$PREFIX${i + 1}/${chunks.size}:${"%05d".format(crc)}:$c" }
    }

    /** One parsed part, or null when [qr] isn't an ABI frame at all. */
    fun parsePart(qr: String): Part? {
        if (!qr.startsWith(PREFIX)) return null
        val rest = qr.removePrefix(PREFIX).split(":", limit = 3)
        if (rest.size != 3) return null
        val pt = rest[0].split("/")
        if (pt.size != 2) return null
        val i = pt[0].toIntOrNull() ?: return null
        val t = pt[1].toIntOrNull() ?: return null
        val crc = rest[1].toIntOrNull() ?: return null
        // Only 1..99 parts are accepted, and the index must lie within the stated total.
        if (t !in 1..99 || i !in 1..t || crc !in 0..0xffff) return null
        if (!rest[2].matches(Regex("^[A-Za-z0-9_-]*$"))) return null  // urlsafe-base64 alphabet
        return Part(i, t, crc, rest[2])
    }

    data class Part(val index: Int, val total: Int, val crc: Int, val text: String)

    /** Collects parts as the camera presents them, in ANY order, reporting duplicates and parts of a
     *  different ABI, and assembles the JSON once every index has arrived. [reset] clears it. */
    class Collector {
        var total = 0
            private set
        var crc = -1
            private set
        private val parts = HashMap<Int, String>()

        val have: Set<Int> get() = parts.keys
        fun complete() = total > 0 && parts.size == total

        enum class Offer { ADDED, DUPLICATE, OTHER_ABI, NOT_ABI }

        fun offer(qr: String): Offer {
            val p = parsePart(qr) ?: return Offer.NOT_ABI
            // The first accepted frame fixes the total and CRC. Every later frame must match both.
            if (total == 0) { total = p.total; crc = p.crc }
            if (p.total != total || p.crc != crc) return Offer.OTHER_ABI
            if (parts.containsKey(p.index)) return Offer.DUPLICATE
            parts[p.index] = p.text
            return Offer.ADDED
        }

        /** Assemble and inflate. Throws [IllegalArgumentException] when the CRC does not match — the
         *  data did not arrive intact. */
        fun json(): String {
            check(complete()) { "not all parts scanned" }
            // Every index 1..total is present here, because indices are limited to that range,
            // duplicates are refused, and complete() holds.
            val body = (1..total).joinToString("") { parts[it]!! }
            // The CRC covers the joined base64 text, checked before decoding and inflating.
            if (crc16(body) != crc)
                throw IllegalArgumentException("The codes don't add up (check failed). Scan them again.")
            return inflate(Base64.getUrlDecoder().decode(body))
        }

        /**
         * This returns to the state where the next frame again sets total and crc.
         */
        fun reset() { total = 0; crc = -1; parts.clear() }
    }
}
