/*
 * Derives Midnight keys and bech32m addresses, encodes wallet coin state as HLS2 text codes, picks
 * coins, signs transactions and wraps them as digit frames. Keys flow from privKey to verifyingKey
 * to addressBytes to encodeAddress. Every HLS2 path (bookHls2, hls2, parseHls2) runs decodeState
 * as its validator. sign builds a request with encodeReq, hands it to the native builder, signs
 * the returned digest, then produces both a native raw transaction and a compact encoding.
 * rawFrame and compactFrame record each frame's intent hash in a shared bounded map, which
 * txidHexOfFrame reads back.
 */
package network.minutes.hardline.hlp

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.MessageDigest
import java.util.Base64

import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Bip340
import network.minutes.hardline.crypto.Leb128
import network.minutes.hardline.crypto.MidnightNative

object Midnight {

    const val TAG = "mn"
    const val NETWORK = "Midnight"
    const val TICKER = "NIGHT"
    const val NAME = "Night"
    const val DECIMALS = 6

    const val HRP = "mn_addr"
    const val HRP_PREVIEW = "mn_addr_preview"

    const val CODE = "53"

    const val MODE_COMPACT = 9
    const val COMPACT_VER = 1

    const val IH_PREFIX = 6
    const val MAX_INPUTS = 8
    const val TTL_SECONDS = 24 * 3600L
    /**
     * ttlAt treats any clock reading below this value as unusable and returns null instead of a
     * TTL.
     */
    const val CLOCK_FLOOR = 1791763200L

    private const val BECH32M = 0x2BC830A3
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    private const val H = 0x80000000L
    /**
     * Access-ordered map (third constructor argument true) that evicts the least recently used
     * entry once it holds more than 16. Because reads also reorder entries, every access locks on
     * the map itself.
     */
    private val recent = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 16
    }

    /**
     * The key is normalised by trimming and stripping one leading "*" and one trailing "#", so
     * lookups match with or without the frame delimiters.
     */
    private fun remember(frame: String, tx: String) {
        synchronized(recent) {
            recent[frame.trim().removePrefix("*").removeSuffix("#")] = tx
        }
    }

    /**
     * Returns null for frames outside the 16 most recently remembered ones.
     */
    fun txidHexOfFrame(frame: String): String? =
        synchronized(recent) { recent[frame.trim().removePrefix("*").removeSuffix("#")] }

    /**
     * Derives along m/44'/2400'/0'/0/account, where adding H sets the hardened bit. The account is
     * the final unhardened index, so it must lie below 2^31.
     */
    fun privKey(seed: ByteArray, account: Long): BigInteger {
        require(account in 0 until H) { "account index" }
        return Bip32
            .derivePath(seed, longArrayOf(H + 44, H + 2400, H, 0L, account))
            .key
    }

    fun verifyingKey(priv: BigInteger): ByteArray = Bip340.publicKey(priv)

    fun addressBytes(vk: ByteArray): ByteArray = sha256(vk)

    @JvmOverloads
    fun encodeAddress(addr32: ByteArray, hrp: String = HRP): String {
        require(addr32.size == 32) { "address length" }
        val data5 = convert(IntArray(32) { addr32[it].toInt() and 0xFF }, 8, 5, true)
        val values = hrpExpand(hrp) + data5 + IntArray(6)
        val mod = polymod(values) xor BECH32M
        // Splits the 30-bit mod into six 5-bit symbols, most significant first: it=0 shifts by 25
        // and it=5 by 0.
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        val data = data5 + checksum
        return hrp + "1" + data.map { CHARSET[it] }.joinToString("")
    }

    /**
     * Every failed require or index error becomes null; for example, a text with no '1' gives sep
     * = -1 and substring throws. Only all-lowercase input of at most 120 characters is accepted.
     */
    fun decodeAddress(text: String): Pair<String, ByteArray>? = try {
        val t = text.trim()
        require(t == t.lowercase() && t.length <= 120)
        // '1' is absent from CHARSET, so the last '1' is always the separator between the HRP and
        // the data.
        val sep = t.lastIndexOf('1')
        val hrp = t.substring(0, sep)
        require(hrp == HRP || hrp == HRP_PREVIEW)
        val data = IntArray(t.length - sep - 1) { i ->
            val v = CHARSET.indexOf(t[sep + 1 + i])
            require(v >= 0)
            v
        }
        // At least six checksum symbols plus one data symbol.
        require(data.size >= 7)
        require(polymod(hrpExpand(hrp) + data) == BECH32M)
        // Strict regrouping rejects non-zero pad bits. 52 data symbols give 260 bits, which is 32
        // bytes plus 4 zero bits.
        val b = convert(data.copyOfRange(0, data.size - 6), 5, 8, false)
        require(b.size == 32)
        Pair(hrp, ByteArray(32) { b[it].toByte() })
    } catch (e: Exception) {
        null
    }

    /**
     * Only mainnet addresses are payable; a valid preview address yields null here.
     */
    fun payeeBytes(text: String): ByteArray? =
        decodeAddress(text)?.takeIf { it.first == HRP }?.second

    /**
     * Returns "invalid", "preview" or null when the address is a usable mainnet payee.
     */
    fun payeeProblem(text: String): String? =
        decodeAddress(text).let { if (it == null) "invalid" else if (it.first == HRP) null else "preview" }

    data class Coin(val intentHash: String, val outputNo: Long, val value: Long)

    class State(val address: String, val coins: List<Coin>) {
        val total: Long get() = coins.sumOf { it.value }
    }

    /**
     * Expects HLS2:mn:<address>:bal:<star>:<seconds>. The digit-length caps keep toLong from
     * overflowing: 18 digits stay below Long.MAX_VALUE.
     */
    fun parseBalanceHls2(text: String): BalanceCode? = try {
        val c = text.trim()
        val p = c.split(":")
        require(p.size == 6 && p[0] == "HLS2" && p[1] == TAG && p[3] == "bal")
        require(payeeBytes(p[2]) != null)
        require(p[4].isNotEmpty() && p[4].length <= 18 && p[4].all { it in '0'..'9' })
        require(p[5].isNotEmpty() && p[5].length <= 12 && p[5].all { it in '0'..'9' })
        BalanceCode(p[2], p[4].toLong(), p[5].toLong())
    } catch (e: Exception) {
        null
    }

    data class BalanceCode(val address: String, val star: Long, val atSec: Long)

    /**
     * Keeps only the MAX_INPUTS largest coins. Layout: version byte 1, a count byte, then per coin
     * a 32-byte hash, a LEB128 output number and a LEB128 value. hls2 re-decodes the blob, so a
     * coin that decodeState rejects (for example a zero value) yields null.
     */
    fun bookHls2(address: String, coins: List<Coin>): String? {
        val shown = coins.sortedByDescending { it.value }.take(MAX_INPUTS)
        val o = ByteArrayOutputStream()
        o.write(1)
        o.write(shown.size)
        shown.forEach {
            o.write(unhex(it.intentHash))
            o.write(Leb128.write(it.outputNo))
            o.write(Leb128.write(it.value))
        }
        return hls2(address, o.toByteArray())
    }

    /**
     * Reads the same layout bookHls2 writes. Output numbers must fit in 32 bits, values must be
     * positive, and no more than MAX_INPUTS coins are allowed.
     */
    fun decodeState(address: String, blob: ByteArray): State {
        require(payeeBytes(address) != null) { "own address" }
        val r = Leb128.Reader(blob)
        require(r.u8() == 1) { "midnight state version" }
        val n = r.u8()
        require(n <= MAX_INPUTS) { "too many coins" }
        val coins = mutableListOf<Coin>()
        repeat(n) {
            val h = hex(r.bytes(32))
            val no = r.varintLong()
            val value = r.varintLong()
            require(no in 0..0xFFFFFFFFL && value > 0) { "coin" }
            coins += Coin(h, no, value)
        }
        r.end("midnight state")
        return State(address, coins)
    }

    /**
     * Validates the blob by decoding it before emitting it as unpadded URL-safe Base64 after
     * ":v1:".
     */
    fun hls2(address: String, blob: ByteArray): String? {
        return try {
            decodeState(address, blob)
            "HLS2:$TAG:$address:v1:" +
                Base64.getUrlEncoder().withoutPadding().encodeToString(blob)
        } catch (e: Exception) {
            null
        }
    }

    fun parseHls2(text: String): State? = try {
        val c = text.trim()
        require(isHls2(c))
        // Skips "HLS2:" (5 characters), the tag and its colon, leaving "<address>:v1:<base64>".
        val rest = c.substring(5 + TAG.length + 1)
        val sep = rest.lastIndexOf(":v1:")
        // Requires a non-empty address before the marker.
        require(sep > 0)
        decodeState(
            rest.substring(0, sep),
            Base64.getUrlDecoder().decode(rest.substring(sep + 4)),
        )
    } catch (e: Exception) {
        null
    }

    fun isHls2(text: String): Boolean = text.trim().startsWith("HLS2:$TAG:")

    /**
     * Greedy, largest first: it stops at MAX_INPUTS coins or once the sum reaches the amount. With
     * coins 5, 3, 2 and amount 6 it picks 5 and 3 (sum 8). The result can fall short, and an
     * amount of zero or less takes the eight largest.
     */
    fun select(coins: List<Coin>, amount: Long): List<Coin> {
        val picked = mutableListOf<Coin>()
        var sum = 0L
        for (c in coins.sortedByDescending { it.value }) {
            if (picked.size >= MAX_INPUTS) break
            picked += c
            sum += c.value
            if (amount > 0 && sum >= amount) break
        }
        return picked
    }

    /**
     * Only MAX_INPUTS inputs fit in one transaction, so this is the sum of the eight largest
     * coins.
     */
    fun maxSend(coins: List<Coin>): Long =
        coins.sortedByDescending { it.value }.take(MAX_INPUTS).sumOf { it.value }

    /**
     * Gives a deadline 86400 seconds after now.
     */
    fun ttlAt(nowSeconds: Long): Long? =
        if (nowSeconds < CLOCK_FLOOR) null else nowSeconds + TTL_SECONDS

    fun balancePayload(shownAddress: String): String? =
        payeeBytes(shownAddress)?.let { CODE + Hlp.bytesToDigits(it) }

    class Signed(
        val compact: ByteArray,
        val raw: ByteArray,
        val intentHash: String,
        val changeNo: Long?,
        val change: Long,
        val inputs: List<Coin>,
        val amount: Long,
    ) {
        val txidHex: String get() = intentHash
    }

    @JvmOverloads
    fun sign(
        priv: BigInteger,
        coins: List<Coin>,
        payee: ByteArray,
        amount: Long,
        ttl: Long,
        seed32: ByteArray = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) },
        aux: ByteArray = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) },
        net: String = "mainnet",
    ): Signed? {
        // Every supplied coin is spent; change is the excess. For example, coins 5 and 3 with
        // amount 6 give change 2 and hasChange true.
        val total = coins.sumOf { it.value }
        if (amount <= 0 || amount > total) return null
        val vk = verifyingKey(priv)
        val change = total - amount
        val req = encodeReq(net, vk, coins, payee, amount, change > 0, ttl, seed32)
        val plan = MidnightNative.buildOrNull(req) ?: return null
        // Needs the 32-byte hash and the 4-byte change number plus at least one byte to sign.
        if (plan.size < 37) return null

        // plan layout: 32-byte intent hash, 4-byte little-endian change output number, then the data to sign
        val intentHash = hex(plan.copyOfRange(0, 32))
        // Little-endian: bytes 02 00 00 00 give change output 2. The value 0xFFFFFFFF is reported
        // as a null changeNo.
        val changeNo = (plan[32].toLong() and 0xFF) or
            ((plan[33].toLong() and 0xFF) shl 8) or
            ((plan[34].toLong() and 0xFF) shl 16) or
            ((plan[35].toLong() and 0xFF) shl 24)
        val digest = plan.copyOfRange(36, plan.size)

        // Signs the SHA-256 of the plan's tail. The same signature feeds both the native assembly
        // and the compact encoding.
        val sig = Bip340.sign(sha256(digest), priv, aux)
        val raw = MidnightNative.assembleOrNull(req, sig) ?: return null
        // Reuses seed32 from the request, so the compact form carries the same seed the native
        // builder saw.
        val compact = encodeCompact(vk, false, coins, payee, amount, change > 0, net == "mainnet", ttl, seed32, sig)
        return Signed(compact, raw, intentHash, if (changeNo == 0xFFFFFFFFL) null else changeNo, change, coins, amount)
    }

    fun encodeCompact(
        vk: ByteArray,
        omitVk: Boolean,
        coins: List<Coin>,
        payee: ByteArray,
        amount: Long,
        hasChange: Boolean,
        mainnet: Boolean,
        ttl: Long,
        seed: ByteArray,
        sig: ByteArray,
    ): ByteArray {
        // Three bits hold count - 1, so 1 to 8 coins. The TTL is written below as four bytes.
        require(coins.size in 1..MAX_INPUTS && sig.size == 64 && seed.size == 32 && ttl in 0..0xFFFFFFFFL)
        val o = ByteArrayOutputStream()
        // header: input count - 1 in bits 3..5, then omit-vk, change and mainnet flags
        o.write(
            0x40 or
                ((coins.size - 1) shl 3) or
                ((if (omitVk) 1 else 0) shl 2) or
                ((if (hasChange) 1 else 0) shl 1) or
                (if (mainnet) 1 else 0),
        )
        if (!omitVk) o.write(vk)
        for (c in coins) {
            // Only the first IH_PREFIX bytes of each intent hash go into the compact form.
            o.write(unhex(c.intentHash).copyOfRange(0, IH_PREFIX))
            o.write(Leb128.write(c.outputNo))
        }
        o.write(payee)
        o.write(Leb128.write(amount))
        // The TTL is big-endian here, whereas encodeReq writes it as 8 little-endian bytes.
        o.write(
            byteArrayOf(
                (ttl ushr 24).toByte(),
                (ttl ushr 16).toByte(),
                (ttl ushr 8).toByte(),
                ttl.toByte(),
            ),
        )
        o.write(seed)
        o.write(sig)
        return o.toByteArray()
    }

    fun encodeReq(
        network: String,
        vk: ByteArray,
        coins: List<Coin>,
        payee: ByteArray,
        amount: Long,
        hasChange: Boolean,
        ttl: Long,
        seed: ByteArray,
    ): ByteArray {
        require(vk.size == 32 && payee.size == 32 && seed.size == 32 && coins.size in 1..MAX_INPUTS)
        val o = ByteArrayOutputStream()
        o.write(COMPACT_VER)
        // The network name length is written as a single byte before its ASCII bytes.
        o.write(network.length)
        o.write(network.toByteArray(Charsets.US_ASCII))
        o.write(vk)
        o.write(coins.size)
        for (c in coins) {
            o.write(unhex(c.intentHash))
            o.write(le(c.outputNo, 4))
            // Values occupy 16 little-endian bytes; le fills only the low 8, and the rest stay
            // zero.
            o.write(le(c.value, 16))
        }
        o.write(payee)
        o.write(le(amount, 16))
        o.write(if (hasChange) 1 else 0)
        o.write(le(ttl, 8))
        o.write(seed)
        return o.toByteArray()
    }

    /**
     * Little-endian into a zeroed array, writing at most 8 bytes: le(258, 4) gives 02 01 00 00.
     */
    private fun le(v: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        var x = v
        for (i in 0 until minOf(size, 8)) {
            out[i] = (x and 0xFF).toByte()
            x = x ushr 8
        }
        return out
    }

    fun rawFrame(s: Signed): String? {
        // Raw frames above 999 bytes are refused with null; compact frames have no such limit.
        if (s.raw.size > 999) return null
        val frame = "*" + Hlp.frame(0, CODE, s.raw) + "#"
        remember(frame, s.txidHex)
        return frame
    }

    fun compactFrame(s: Signed): String {
        val frame = "*" + Hlp.frame(MODE_COMPACT, CODE, s.compact) + "#"
        remember(frame, s.txidHex)
        return frame
    }

    fun linkProof(seed: ByteArray, account: Long, address: String, message: String): String? {
        return try {
            val priv = privKey(seed, account)
            // Re-derives the address and returns null unless it matches the given one; any
            // derivation error also gives null.
            if (encodeAddress(addressBytes(verifyingKey(priv))) != address) null
            else linkProofWithKey(priv, message)
        } catch (e: Exception) {
            null
        }
    }

    fun linkProofWithKey(
        priv: BigInteger,
        message: String,
        aux: ByteArray = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) },
    ): String {
        // The proof is base64url(vk + sig), where sig is a Schnorr signature over SHA-256 of the
        // message's UTF-8 bytes.
        val B64 = Base64.getUrlEncoder().withoutPadding()
        val vk = verifyingKey(priv)
        val sig = Bip340.sign(sha256(message.toByteArray()), priv, aux)
        return B64.encodeToString(vk + sig)
    }

    // frame: *98 + code + mode + optional length-prefixed number + length-prefixed start + address digits + crc + #
    fun syncRequest(addr32: ByteArray, number: String, fromStar: Long): String {
        require(addr32.size == 32) { "address length" }
        // Mode 2 has no number and mode 3 includes one. The number and the start each carry a
        // two-digit length. For example, an empty number with fromStar 0 gives the body "53" + "2"
        // + "00" + address digits.
        val mode = if (number.isEmpty()) "2" else "3"
        val sec = if (number.isEmpty()) "" else "%02d".format(number.length) + number
        val from = if (fromStar <= 0) "" else fromStar.toString()
        val fromPart = "%02d".format(from.length) + from
        val body = CODE + mode + sec + fromPart + Hlp.bytesToDigits(addr32)
        // The CRC covers "98" plus the body and is zero-padded to five digits.
        return "*98" + body + "%05d".format(Hlp.crc16("98" + body)) + "#"
    }

    /**
     * The accumulator may overflow Int, but only its low bits are ever read through the shift and
     * mask, so the output is unaffected.
     */
    private fun convert(input: IntArray, frombits: Int, tobits: Int, pad: Boolean): IntArray {
        var acc = 0
        var bits = 0
        val out = mutableListOf<Int>()
        val max = (1 shl tobits) - 1
        for (v in input) {
            require(v >= 0 && v shr frombits == 0) { "bits" }
            acc = (acc shl frombits) or v
            bits += frombits
            while (bits >= tobits) {
                bits -= tobits
                out += (acc shr bits) and max
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (tobits - bits)) and max
        } else {
            // In strict mode, leftover bits must be fewer than one input group and all zero.
            require(bits < frombits && ((acc shl (tobits - bits)) and max) == 0) { "padding" }
        }
        return out.toIntArray()
    }

    /**
     * The standard bech32 checksum polynomial over 5-bit values. Each step shifts in a symbol and
     * folds in the generator for every bit that drops off the top.
     */
    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3B6A57B2, 0x26508E6D, 0x1EA119FA, 0x3D4233DD, 0x2A1462B3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1FFFFFF) shl 5) xor v
            for (i in 0..4) if (((top ushr i) and 1) != 0) chk = chk xor gen[i]
        }
        return chk
    }

    /**
     * The high 3 bits of each HRP character, a zero separator, then the low 5 bits of each
     * character.
     */
    private fun hrpExpand(hrp: String) =
        IntArray(hrp.length) { hrp[it].code shr 5 } + intArrayOf(0) +
            IntArray(hrp.length) { hrp[it].code and 31 }

    fun unhex(s: String): ByteArray =
        ByteArray(s.length / 2) {
            ((Character.digit(s[2 * it], 16) shl 4) or Character.digit(s[2 * it + 1], 16)).toByte()
        }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Converts decimal text to the smallest unit: "1.5" gives 1500000. More than six fractional
     * digits makes the exact rounding throw, which gives null; zero, negative or over-62-bit
     * results also give null.
     */
    fun toStar(text: String): Long? = try {
        BigDecimal(text.trim())
            .movePointRight(DECIMALS)
            .setScale(0, RoundingMode.UNNECESSARY)
            .toBigIntegerExact()
            .let { if (it.signum() <= 0 || it.bitLength() > 62) null else it.toLong() }
    } catch (e: Exception) {
        null
    }

    /**
     * Inverse of toStar: 1500000 becomes "1.5", with no exponent notation.
     */
    fun fmt(star: Long): String = BigDecimal(star)
        .movePointLeft(DECIMALS)
        .stripTrailingZeros()
        .toPlainString()

    fun address(seed: ByteArray, account: Long): String =
        encodeAddress(addressBytes(verifyingKey(privKey(seed, account))))
}
