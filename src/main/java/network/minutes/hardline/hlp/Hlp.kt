package network.minutes.hardline.hlp

import java.math.BigInteger
import java.util.Locale
import java.util.regex.Pattern
import kotlin.text.Charsets
import network.minutes.hardline.crypto.Eip712
import network.minutes.hardline.crypto.Keccak
import network.minutes.hardline.crypto.Secp

/**
 * Offline transaction encoder. No chain / balance / gas state.
 */
object Hlp {

    // Version byte of the permit auth payload.
    const val AUTH_PERMIT = 1

    // Default proof-digit throughput used by estSeconds.
    const val DIGITS_PER_SEC = 4.2

    /** Estimated proving time in seconds, plus a fixed 8 s overhead. */
    fun estSeconds(proofDigits: Int, digitsPerSec: Double = DIGITS_PER_SEC): Int =
        (proofDigits / digitsPerSec).toInt() + 8

    /**
     * Permit auth payload. version=1, then:
     *   token[20] | owner[20] | spender[20] | value[32BE] | deadline[32BE]
     *   | v[1] | r[32BE] | s[32BE]
     */
    fun permitAuthPayload(
        token: ByteArray, owner: ByteArray, spender: ByteArray,
        value: BigInteger, deadline: BigInteger,
        v: Int, r: BigInteger, s: BigInteger
    ): ByteArray {
        require(token.size == 20 && owner.size == 20 && spender.size == 20) { "permit address must be 20 bytes" }
        // v.toByte() keeps only the low 8 bits of v.
        return byteArrayOf(AUTH_PERMIT.toByte()) + token + owner + spender +
            u256be(value) + u256be(deadline) + byteArrayOf(v.toByte()) + u256be(r) + u256be(s)
    }

    // ---- byte helpers ----
    private fun lengthPrefixed(b: ByteArray): ByteArray = byteArrayOf(b.size.toByte()) + b

    /**
     * Zero encodes as no bytes (length prefix 0), and the leading sign byte is stripped. 255 gives
     * [00 FF] from toByteArray and is sent as [FF].
     */
    private fun minimalBytes(v: BigInteger): ByteArray =
        if (v.signum() == 0) ByteArray(0) else v.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

    /**
     * Keeps the low 32 bytes, so the extra sign byte BigInteger adds when the top bit is set is
     * dropped. 2^255 gives 33 bytes (00 80 00 ...) and is trimmed to 80 00 ... Shorter values are
     * zero-padded on the left.
     */
    private fun u256be(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        val t = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b
        return ByteArray(32 - t.size) + t
    }

    fun hex(h: String): ByteArray {
        // Only a lowercase "0x" prefix is removed.
        val s = h.removePrefix("0x")
        require(s.length % 2 == 0) { "hex length must be even" }
        require(s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) { "invalid hex character" }
        return ByteArray(s.length / 2) { ((Character.digit(s[2 * it], 16) shl 4) + Character.digit(s[2 * it + 1], 16)).toByte() }
    }

    /** EIP-55 checksum validation. Accepts all-lowercase/all-uppercase.
     *    "0x" + 40 hex
     *    if mixed-case: nibble i of Keccak(lowercase ascii) >= 8 ? uppercase : lowercase
     */
    fun isValidEvm(a: String): Boolean {
        if (!Pattern.compile("^0x[0-9a-fA-F]{40}\$").matcher(a).matches()) return false
        val body = a.substring(2)
        // A single-case body carries no checksum, so it is accepted without hashing.
        if (body == body.lowercase(Locale.ROOT) || body == body.uppercase(Locale.ROOT)) return true
        val h = Keccak.k256(body.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII))

        for (i in 0 until 40) {
            val c = body[i]
            if (c in '0'..'9') continue
            // Even positions read the high nibble of hash byte i/2 and odd positions the low one.
            // At i = 3 this is the low nibble of h[1].
            val nib = (h[i / 2].toInt() shr (if (i % 2 == 0) 4 else 0)) and 0x0F
            val expectUpper = nib >= 8
            if (expectUpper && c !in 'A'..'F') return false
            if (!expectUpper && c !in 'a'..'f') return false
        }
        return true
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflect, no xorout. */
    fun crc16(s: String): Int {
        var c = 0xFFFF
        for (ch in s) {
            c = c xor (ch.code shl 8)
            repeat(8) {
                c = if ((c and 0x8000) != 0) ((c shl 1) xor 0x1021) else (c shl 1)
                // The mask keeps c at 16 bits after each shift, so the result is 0..65535. That is
                // why frame pads it to 5 digits.
                c = c and 0xFFFF
            }
        }
        return c
    }

    /** bytes -> 3-digit zero-padded byte count + the bytes as one decimal integer. */
    fun bytesToDigits(bytes: ByteArray): String {
        // Leading zero bytes vanish in the integer, so the byte count in front is what restores
        // the length. [00 01] gives "002" + "1" = "0021".
        var n = BigInteger.ZERO
        for (b in bytes) n = n.shiftLeft(8).or(BigInteger.valueOf((b.toInt() and 0xFF).toLong()))
        // The count is 3 digits wide only while the payload is at most 999 bytes.
        return bytes.size.toString().padStart(3, '0') + n.toString(10)
    }

    // ---- compact EIP-3009 transferWithAuthorization payload ----
    fun compact3009(priv: BigInteger, from: ByteArray, to: ByteArray, value: Long, exp: Long, version: Int): ByteArray {
        val usdc = hex("833589fCD6eDb6E08f4c7C32D4f71b54bdA02913")
        val nonce = Eip712.hl1Nonce(from, version)
        val dig = Eip712.transferWithAuthDigest(8453L, usdc, from, to, BigInteger.valueOf(value), BigInteger.ZERO, BigInteger.valueOf(exp), nonce)
        val sg = Secp.sign(dig, priv)
        // value and exp are signed as full numbers but stored as 6 and 4 bytes. They must be below
        // 2^48 and 2^32, or the payload will not match the signed digest.
        return from + to +
            bigEndian(value, 6) + bigEndian(exp, 4) + bigEndian(version.toLong(), 4) +
            toWord32(sg.r) + toWord32(sg.s) + byteArrayOf((sg.recId + 27).toByte())
    }

    // ---- compact EIP-1559 ERC-20 transfer payload ----
    fun compactErc20(
        token: ByteArray, recipient: ByteArray, amount: BigInteger,
        nonce: Long, maxFee: BigInteger, maxPrio: BigInteger, exp: Long,
        v: Int, r: BigInteger, s: BigInteger
    ): ByteArray =
        token + recipient +
            lengthPrefixed(minimalBytes(amount)) +
            lengthPrefixed(minimalBytes(BigInteger.valueOf(nonce))) +
            lengthPrefixed(minimalBytes(maxFee)) +
            lengthPrefixed(minimalBytes(maxPrio)) +
            lengthPrefixed(minimalBytes(BigInteger.valueOf(exp))) +
            byteArrayOf(v.toByte()) + toWord32Erc(r) + toWord32Erc(s)

    // ---- internals ----
    private fun bigEndian(v: Long, bytes: Int): ByteArray {
        val b = ByteArray(bytes); var x = v
        // Only the low `bytes` bytes are written. 1000 in 4 bytes is 00 00 03 E8.
        for (i in bytes - 1 downTo 0) { b[i] = (x and 0xFF).toByte(); x = x shr 8 }
        return b
    }
    private fun toWord32(v: BigInteger): ByteArray { val b = v.toByteArray(); val t = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b; return ByteArray(32 - t.size) + t }
    private fun toWord32Erc(v: BigInteger): ByteArray { val b = v.toByteArray(); val t = if (b.size > 32) b.copyOfRange(b.size - 32, b.size) else b; return ByteArray(32 - t.size) + t }

    /** text HLP frame: "1" + activity + chain + 3-digit nbytes + payload digits + 5-digit CRC. */
    fun frame(activity: Int, chain: String, payload: ByteArray): String {
        // The CRC covers everything before it, including the leading "1", activity and chain.
        val base = "1$activity$chain" + bytesToDigits(payload)
        val cs = crc16(base).toString().padStart(5, '0')
        return base + cs
    }

    /** txid for a pre-signed raw EVM tx = keccak256(rawBytes), returned 0x-prefixed. */
    fun evmTxid(raw: ByteArray): String = toHex(Keccak.k256(raw))

    /** Lowercase hex of the bytes, 0x-prefixed. */
    fun toHex(bs: ByteArray): String = "0x" + bs.joinToString("") { "%02x".format(it) }

    /**
     * UserOperation payload. Every u256 a 32-byte BE word and every variable
     * bytes field LENGTH-FRAMED (u16 BE len):
     *   version[1] | sender[20] | nonce[32BE] | callGasLimit[32BE]
     *   | verificationGasLimit[32BE] | preVerificationGas[32BE]
     *   | maxFeePerGas[32BE] | maxPriorityFeePerGas[32BE]
     *   | initCode: len u16 BE + bytes | callData: len u16 BE + bytes
     *   | paymasterAndData: len u16 BE + bytes | signature: len u16 BE + bytes
     */
    fun userOpPayload(
        version: Int, sender: ByteArray, nonce: BigInteger,
        callGasLimit: BigInteger, verificationGasLimit: BigInteger, preVerificationGas: BigInteger,
        maxFeePerGas: BigInteger, maxPriorityFeePerGas: BigInteger,
        initCode: ByteArray, callData: ByteArray, paymasterAndData: ByteArray, signature: ByteArray,
    ): ByteArray {
        require(sender.size == 20) { "sender must be 20 bytes" }
        return byteArrayOf(version.toByte()) + sender +
            u256be(nonce) + u256be(callGasLimit) + u256be(verificationGasLimit) + u256be(preVerificationGas) +
            u256be(maxFeePerGas) + u256be(maxPriorityFeePerGas) +
            framed2(initCode) + framed2(callData) + framed2(paymasterAndData) + framed2(signature)
    }

    /** u16-BE length prefix + bytes, the framing every variable field in a UserOp uses. */
    private fun framed2(bytes: ByteArray): ByteArray {
        // The length prefix is a u16, so 65535 is the largest field that can be framed.
        require(bytes.size <= 0xFFFF) { "userop field too large to frame" }
        return byteArrayOf(((bytes.size ushr 8) and 0xFF).toByte(), (bytes.size and 0xFF).toByte()) + bytes
    }
}
