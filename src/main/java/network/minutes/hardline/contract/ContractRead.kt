package network.minutes.hardline.contract

import java.io.IOException
import java.math.BigInteger

import network.minutes.hardline.abi.AbiFunction
import network.minutes.hardline.abi.CallReview
import network.minutes.hardline.abi.Format
import network.minutes.hardline.swap.Wire

object ContractRead {

    const val CC = "88"
    const val FMT_VER = 6
    // The largest calldata, in bytes, a read may carry.
    const val MAX_CALLDATA = 600

    class Bad(msg: String) : Exception(msg)

    /** A built request: the dial frame, its payload, and the tag a reply must carry. */
    data class Built(val frame: String, val payload: String, val reqTag: Int)

    @Throws(IOException::class)
    fun build(
        chainCode: String, to: ByteArray, calldata: ByteArray, z: Boolean, valueWei: BigInteger, wallet: ByteArray,
        callbackNumber: String = "",
    ): Built {
        require(to.size == 20 && wallet.size == 20) { "addresses must be 20 bytes" }
        require(calldata.size <= MAX_CALLDATA) { "This read is too large to send by call." }
        require(chainCode.matches(Regex("^\\d{2}$"))) {"chain code"}
        // callback: a bare 0 for echo, else 1, the digit count in two digits, and the digits.
        val digits = callbackNumber.filter(Char::isDigit)
        val callback = if (digits.isEmpty()) "0" else {
            // 6 to 15 digits keeps the count at two digits. For example, 10 digits become "1" +
            // "10" + the digits.
            require(6 <= digits.length && digits.length < 16)
            "1" + "%02d".format(digits.length) + digits
        }
        val valStr = valueWei.toString()
        /**
         * Keeps the decimal within 78 digits, so its length always fits the two-digit prefix in
         * zVal.
         */
        require(valueWei.signum() >= 0 && valStr.length <= 78)   // 256-bit, its shortest decimal
        // zVal is the value: empty when not z, "00" for zero, else two digits of length and the value.
        val zVal = when {
            !z -> ""
            valueWei.signum() == 0 -> "00"
            else -> "%02d".format(valStr.length) + valStr
        }
        require(z || valueWei.signum() == 0) { "a read carries no value" }
        val calls = Wire.bytesToDigits(calldata)
        /**
         * Frame order: "1", callback, z flag, chain code, address as decimal padded to 49 digits
         * (2^160 − 1 has 49), calldata digit count in four digits, calldata, zVal, wallet.
         */
        val frame = "1" + callback + (if (z) "1" else "0") + chainCode + BigInteger(1, to).toString()
            .padStart(49, '0') + "%04d".format(calls.length) + calls + zVal + Wire.bytesToDigits(wallet)
        /**
         * The check covers CC plus frame and is sent as five decimal digits, after the frame and
         * before "#".
         */
        return Built(frame = "*$CC$frame${"%05d".format(Wire.crc16(CC + frame))}#",
            payload = frame, reqTag = Wire.crc16(CC + frame))
    }

    sealed class Reply {
        data class Ok(val data: ByteArray, val prep: Prep?) : Reply()
        // the contract REFUSED the call: this is an ANSWER carrying the reason, not an error
        data class Reverted(val data: ByteArray, val reason: String?, val prep: Prep?) : Reply()
        data class Failed(val status: Int, val message: String) : Reply()
    }

    // the prep an eth_call reply carries: gasK up to 100000, a nonce, and a tier from 0 to 9.
    data class Prep(val gasK: Long, val nonce: Long, val tier: Int)

    /** Decode a reply to the request tagged reqTag. */
    @Throws(Bad::class)
    fun decode(blob: ByteArray, reqTag: Int, z: Boolean): Reply {
        // layout: [flags u8 | req u16 | body | (prep if eth_call)]
        if (blob.size < 3) throw Bad("short")
        var off = 0
        val flags = blob[off++].toInt() and 0xFF
        val req = (blob[off++].toInt() and 0xFF shl 8) or (blob[off++].toInt() and 0xFF)
        /**
         * The tag is the CRC that build returned as reqTag, so a reply to any other request is
         * refused.
         */
        if (req != reqTag) throw Bad("reply is for another request")
        return when (flags) {
            0, 1 -> {
                val (dv, afterLen) = Wire.readVarint(blob, off); val dataLen = dv.toInt(); off = afterLen
                // Checked before the array is allocated, so a large length in the reply cannot
                // size the buffer.
                if (dv > BigInteger.valueOf(4096)) throw Bad("too long")
                // Words after the head arrive as a length byte and that many bytes, right-aligned
                // in a 32-byte slot with the rest left zero. For example, dataLen 68 gives a
                // 4-byte raw head, then two words.
                val out = ByteArray(dataLen); val hd = dataLen.mod(32); if (off + hd > blob.size) throw Bad("short head"); System.arraycopy(blob, off, out, 0, hd); off += hd
                var o = hd; while (o < dataLen) {
                    if (off >= blob.size) throw Bad("short word"); val len = blob[off++].toInt() and 0xFF
                    if (len > 32 || off + len > blob.size) throw Bad("bad word")
                    // A leading zero byte is refused, so each word has only one encoding. A zero
                    // word is sent as length 0.
                    if (len > 0 && blob[off] == 0.toByte()) throw Bad("non-minimal word")
                    System.arraycopy(blob, off, out, o + 32 - len, len); off += len; o += 32
                }
                val prep = if (z) {
                    val (gk, a1) = Wire.readVarint(blob, off); val (nn, a2) = Wire.readVarint(blob, a1); off = a2
                    if (off >= blob.size) throw Bad("short prep"); val tier = blob[off++].toInt() and 0xFF
                    // A nonce of at most 62 bits and a gasK of at most 100000 both fit a Long.
                    if (tier > 9 || gk > BigInteger.valueOf(100000) || nn.bitLength() > 62) throw Bad("prep range")
                    Prep(gk.toLong(), nn.toLong(), tier)
                } else null
                if (off != blob.size) throw Bad("trailing")
                if (flags == 0) Reply.Ok(out, prep) else Reply.Reverted(out, CallReview.revertReason(out), prep)
            }
            else -> {
                // A failure reply is only the flags and tag, and flags is its status.
                if (blob.size != 3) throw Bad("trailing"); Reply.Failed(flags, statusText(flags))
            }
        }
    }


    /** Read a call's answer as named outputs, each value formatted by its declared type.
     *  Unnamed outputs are called "result", or "result N" when there are several.
     *
     * @return list of pairs (output name, formatted value) in declaration order. */
    fun format(fn: AbiFunction, data: ByteArray,
               maxChars: Int? = null): List<Pair<String, String>> {
        val values = fn.decodeResult(data)
        return fn.outputs.mapIndexed { i, param ->
            val name = param.name ?: if (fn.outputs.size == 1) "result" else "result ${i + 1}"
            name to Format.value(param.type, values[i], maxChars)
        }
    }


    /** The plain line a refused read shows. */
    fun revertText(reason: String?): String =
        "The contract refused this read: ${reason ?: "no reason given"}. Nothing was charged."

    /** The plain line a failure status becomes: statuses 2 to 5, else a generic line. */
    fun statusText(flags: Int): String = when (flags) {
        2 -> "The answer is too large to send by echo. Read a smaller part, or use a computer. Nothing was charged."
        3 -> "There is no contract at this address on this network. Nothing was charged."
        5 -> "Contract reads are not available on this network yet. Nothing was charged."
        4 -> "The value couldn't be read just now. Nothing was charged. Try again in a minute."
        else -> "The line couldn't read this contract. Nothing was charged. Check the function and inputs, then try again."
    }
}
