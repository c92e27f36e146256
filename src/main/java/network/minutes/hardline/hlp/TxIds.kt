package network.minutes.hardline.hlp

import java.math.BigInteger
import java.security.MessageDigest

/** Derive the network transaction id for a pager payload frame.  Account chains and the Bch, Nano and Midnight
 *  codes use the txid their own encoders compute; XRP's id is SHA-512Half of the tx blob; TRON's is SHA-256 of the
 *  raw transaction bytes. */
object TxIds {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /** The txid for a frame's payload, or null when the frame or its chain code is not recognised. */
    fun forFrame(frame: String): String? {
        val (code, tx) = payloadOf(frame) ?: return null
        return when {
            // Account chains are tried first, so a code they recognise wins over the fixed codes
            // below.
            AcctChains.Chain.ofCode(code) != null -> AcctChains.txidHexOfFrame(frame)
            code == "15" -> Bch.txidHexOfFrame(frame)
            code == "52" -> Nano.txidHexOfFrame(frame)
            code == "53" -> Midnight.txidHexOfFrame(frame)
            code == "12" -> xrp(tx)
            code == "11" -> tron(tx)
            else -> null
        }
    }

    /** (chain code, payload bytes) from a frame, or null. */
    fun payloadOf(frame: String): Pair<String, ByteArray>? {
        // Surrounding '*' and '#' are optional; what remains must be all digits and start with
        // '1'.
        val msg = frame.trim().removePrefix("*").removeSuffix("#")
        // 13 is the shortest message: seven header digits, one payload digit and the five-digit
        // CRC.
        if (msg.length < 13 || msg[0] != '1' || msg.any { !it.isDigit() }) return null
        val body = msg.dropLast(5)
        if (Hlp.crc16(body) != msg.takeLast(5).toInt()) return null
        val code = body.substring(2, 4)
        // The payload travels as one decimal number, so leading zero bytes are lost; BigInteger
        // may also prepend a zero sign byte when the top bit is set, which the next line drops.
        var payload = BigInteger(body.substring(7)).toByteArray()
        if (payload.size > 1 && payload[0] == 0.toByte()) payload = payload.copyOfRange(1, payload.size)
        val want = body.substring(4, 7).toInt()
        if (payload.size > want) return null
        // Left-pad back to the declared length: bytes 00 00 FF arrive as "255" with length 003 and
        // come back as three bytes.
        return code to ByteArray(want - payload.size) + payload
    }

    /** XRP txid = SHA-512Half(prefix "TXN\0" + blob). */
    fun xrp(blob: ByteArray): String {
        val h = MessageDigest.getInstance("SHA-512").digest(byteArrayOf('T'.code.toByte(), 'X'.code.toByte(), 'N'.code.toByte(), 0) + blob)
        return hex(h.copyOfRange(0, 32)).uppercase()
    }

    /** TRON txid = SHA-256 over the raw transaction bytes (excluding the leading `0x0a <varint>` wrapper). */
    fun tron(tx: ByteArray): String? {
        if (tx.isEmpty() || tx[0] != 0x0a.toByte()) return null
        var i = 1; var len = 0L; var shift = 0; var done = false
        // At most five varint bytes are read (shifts 0 to 28). Example: 0a 85 01 gives len 133 and
        // i 3.
        while (i < tx.size && shift <= 28) { val b = tx[i++].toInt() and 0xff; len = len or (((b and 0x7f).toLong()) shl shift); if (b and 0x80 == 0) { done = true; break }; shift += 7 }
        // An unterminated or over-long length varint yields no txid.
        if (!done || len <= 0 || i + len > tx.size) return null
        // Only the declared length is hashed; any bytes after it are ignored.
        return hex(MessageDigest.getInstance("SHA-256").digest(tx.copyOfRange(i, i + len.toInt())))
    }
}
