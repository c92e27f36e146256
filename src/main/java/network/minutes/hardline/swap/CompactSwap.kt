/*
 * Turns a signed swap, approve or wrap transaction into a short byte payload and back, and frames
 * that payload as a digit string with a CRC. payload() writes a kind byte, a 4-byte txid prefix,
 * the kind-specific fields, four fee fields and the signature; decode() reads them back in exactly
 * that order through a Cursor, so any change to one side must be mirrored in the other. rebuild()
 * runs decode(), regenerates the call with SwapTx.build, assembles the type-2 raw transaction with
 * rawFromParts() and compares its hash prefix with the stored one.
 */
package network.minutes.hardline.swap

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import network.minutes.hardline.abi.AbiCodec
import network.minutes.hardline.crypto.Keccak

/**
 * Compact encoding of swap, approve and wrap intents.
 *
 * Payload ends with (yParity, r, s); rebuild() reconstructs the raw tx from
 * SwapTx.build + those signature parts and checks keccak(raw)[0,4] against the
 * txid prefix carried in the payload.
 * lp() minimal-encoding is canonical; decode rejects non-minimal fields and
 * trailing bytes.
 */
object CompactSwap {
    /**
     * Result of decode(); txidCheck is the 4-byte prefix copied from the payload, still unverified
     * until rebuild() compares it.
     */
    class Decoded(val intent: SwapIntent, val fees: TxFees, val yParity: Int,
                  val r: BigInteger, val s: BigInteger, val txidCheck: ByteArray)

    // Read cursor over the payload.
    private class Cursor(@JvmField var i: Int)
    /**
     * Reads one byte as an unsigned 0..255 value and advances the cursor, failing at the end of
     * the payload instead of indexing past it.
     */
    private fun Cursor.b(p: ByteArray): Int {
        if (i >= p.size) throw IllegalArgumentException("payload truncated"); return p[i++].toInt() and 0xFF }
    private fun Cursor.take(p: ByteArray, n: Int): ByteArray {
        if (i + n > p.size) throw IllegalArgumentException("payload truncated")
        return p.copyOfRange(i, i + n).also { i += n } }
    /**
     * A length byte followed by that many big-endian magnitude bytes; length 0 means zero, so 02
     * 01 00 decodes to 256 while 02 00 01 is rejected for its leading zero.
     */
    private fun Cursor.lp(p: ByteArray): BigInteger {
        val len = b(p); if (len > 32) throw IllegalArgumentException("field too long")
        val v = take(p, len)
        if (len != 0 && v[0] == 0.toByte()) throw IllegalArgumentException("non-minimal field")
        return BigInteger(1, if (len == 0) byteArrayOf(0) else v)
    }
    /**
     * TokenRef.readBytes returns the token and the index after it, and the cursor jumps to that
     * index.
     */
    private fun Cursor.ref(p: ByteArray): TokenRef =
        TokenRef.readBytes(p, i).let { (r, j) -> i = j; r }

    /**
     * BigInteger.toByteArray is two's complement and may prepend a sign byte, so 255 gives 00 FF;
     * dropping it yields FF and the output 01 FF, the only form the decoder's minimality check
     * accepts.
     */
    private fun lp(v: BigInteger): ByteArray {
        if (v.signum() < 0) throw IllegalArgumentException("negative")
        if (v.signum() == 0) return byteArrayOf(0)
        val t = v.toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
        if (t.size > 32) throw IllegalArgumentException("too large")
        return byteArrayOf(t.size.toByte()) + t
    }

    /** Frame a compact payload as `*1<chain><chainCode><digits><crc16>#`. */
    fun frame(chain: Int, chainCode: String, payload: ByteArray): String {
        // The chain code goes in front of the payload digits, and the CRC covers "1", the chain
        // number and all of these digits.
        val n = chainCode + Wire.bytesToDigits(payload)
        val body = "1$chain$n"
        // The CRC is zero-padded to five digits, so a CRC of 42 becomes 00042.
        return "*$body${"%05d".format(Wire.crc16(body))}#"
    }

    class Framed(val payload: ByteArray, val compactFrame: String,
                 val raw: ByteArray, val rawFrame: String, val txid: String) {
        /**
         * These counts are lengths of the whole frame strings, including the '*' and '#'
         * characters.
         */
        val compactDigits get() = compactFrame.length; val rawDigits get() = rawFrame.length
    }

    fun decode(p: ByteArray, chain: SwapChains.Chain): Decoded {
        val c = Cursor(0)
        val kind = c.b(p)
        val txidCheck = c.take(p, 4)
        val intent: SwapIntent = when (kind) {
            KIND_SWAP -> {
                // Flag bits: bit 0 middle token present, bit 1 recipient present, bits 2–3 and 4–5
                // index the two fee tiers in FEE_TIERS, and bits 6–7 must be zero.
                val flags = c.b(p); if ((flags and 0xC0) != 0) throw IllegalArgumentException("reserved flag bits")
                val listVersion = c.b(p)
                val tokenIn = c.ref(p); val tokenOut = c.ref(p)
                val hasMid = (flags and 0x01) != 0
                val mid = if (hasMid) c.b(p).also { if (it !in 1..254) throw IllegalArgumentException("middle token") } else null
                // For a single hop, payload() writes 0 in the second fee bits, so any other value
                // there cannot have come from it.
                if (!hasMid && ((flags shr 4) and 0x03) != 0) throw IllegalArgumentException("second fee on one hop")
                val amountIn = c.lp(p); val minGross = c.lp(p)
                // Four unsigned big-endian bytes, the inverse of u32().
                val deadline = BigInteger(1, c.take(p, 4)).toLong()
                val feeVer = c.b(p)
                val recipient = if ((flags and 0x02) != 0) c.take(p, 20) else null
                SwapIntent.Swap(chain, listVersion, tokenIn, tokenOut, QuoteRequest.FEE_TIERS[(flags shr 2) and 0x03], mid,
                    if (hasMid) QuoteRequest.FEE_TIERS[(flags shr 4) and 0x03] else null, amountIn, minGross,
                    deadline, feeVer, recipient)
            }
            KIND_APPROVE -> {
                val listVersion = c.b(p); val token = c.ref(p)
                val amountFlag = c.b(p)
                // Mode 0 carries no amount (null), mode 2 means zero, and mode 1 is followed by a
                // positive length-prefixed amount; payload() picks the mode with the same mapping.
                val amount = when (amountFlag) {
                    0 -> null
                    2 -> BigInteger.ZERO
                    1 -> c.lp(p).also { if (it.signum() <= 0) throw IllegalArgumentException("exact approval of zero: use revoke") }
                    else -> throw IllegalArgumentException("approval mode")
                }
                SwapIntent.Approve(chain, listVersion, token, amount)
            }
            KIND_WRAP -> {
                val unwrapFlag = c.b(p); if (unwrapFlag !in 0..1) throw IllegalArgumentException("wrap direction")
                // The second argument is fixed at 1 rather than read from the payload.
                SwapIntent.Wrap(chain, 1, unwrapFlag == 1, c.lp(p))
            }
            else -> throw IllegalArgumentException("unknown compact kind $kind")
        }
        // The payload stores maxFeePerGas before the priority fee, while the raw transaction puts
        // the priority fee first; each side keeps its own order.
        val nonce = c.lp(p); val maxFeePerGas = c.lp(p); val maxPriorityFeePerGas = c.lp(p); val gasLimit = c.lp(p)
        val yParity = c.b(p); if (yParity !in 0..1) throw IllegalArgumentException("yParity")
        val r = BigInteger(1, c.take(p, 32)); val s = BigInteger(1, c.take(p, 32))
        // Together with the minimality check in lp, this gives each decoded transaction exactly
        // one accepted byte form.
        if (c.i != p.size) throw IllegalArgumentException("trailing bytes")
        // Capping both at 62 bits keeps toLong() exact and non-negative.
        if (nonce.bitLength() > 62 || gasLimit.bitLength() > 62) throw IllegalArgumentException("nonce or gas too large")
        return Decoded(intent, TxFees(nonce.toLong(), maxFeePerGas, maxPriorityFeePerGas, gasLimit.toLong()), yParity, r, s, txidCheck)
    }

    /** Rebuild the raw tx from payload + its own intent fields, gate txid. */
    fun rebuild(payload: ByteArray, chain: SwapChains.Chain): ByteArray {
        val d = decode(payload, chain)
        // The call target, value and data come only from the decoded intent, so they must rebuild
        // byte for byte what was originally signed.
        val raw = rawFromParts(chain.chainId, SwapTx.build(d.intent), d.fees, d.yParity, d.r, d.s)
        // A mismatch in the first four Keccak bytes means the payload fields do not reproduce the
        // transaction whose txid prefix it carries.
        if (!Keccak.k256(raw).copyOfRange(0, 4).contentEquals(d.txidCheck))
            throw IllegalStateException("COMPACT_MISMATCH")
        return raw
    }

    /** type-2 raw from parts. v=yParity (EIP-1559 tx type-2 rule). */
    fun rawFromParts(chainId: Long, call: TxCall, fees: TxFees, yParity: Int, r: BigInteger, s: BigInteger): ByteArray =
        byteArrayOf(2) + network.minutes.hardline.crypto.Rlp.encList(listOf(
            network.minutes.hardline.crypto.Rlp.encInt(BigInteger.valueOf(chainId)),
            network.minutes.hardline.crypto.Rlp.encInt(BigInteger.valueOf(fees.nonce)),
            network.minutes.hardline.crypto.Rlp.encInt(fees.maxPrioWei), network.minutes.hardline.crypto.Rlp.encInt(fees.maxFeeWei),
            network.minutes.hardline.crypto.Rlp.encInt(BigInteger.valueOf(fees.gasLimit)),
            network.minutes.hardline.crypto.Rlp.encBytes(call.to), network.minutes.hardline.crypto.Rlp.encInt(call.value),
            network.minutes.hardline.crypto.Rlp.encBytes(call.data), network.minutes.hardline.crypto.Rlp.encList(emptyList()),
            network.minutes.hardline.crypto.Rlp.encInt(BigInteger.valueOf(yParity.toLong())),
            network.minutes.hardline.crypto.Rlp.encInt(r), network.minutes.hardline.crypto.Rlp.encInt(s)))

    /**
     * txid needs at least four bytes, and only those four are kept.
     */
    fun payload(intent: SwapIntent, fees: TxFees, yParity: Int, r: BigInteger, s: BigInteger,
                txid: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        when (intent) {
            is SwapIntent.Swap -> {
                o.write(KIND_SWAP); o.write(txid.copyOfRange(0, 4))
                // Fee tiers are stored as their positions in FEE_TIERS, and only two bits are kept
                // for each.
                val f1 = QuoteRequest.FEE_TIERS.indexOf(intent.fee1)
                val f2 = intent.fee2?.let { QuoteRequest.FEE_TIERS.indexOf(it) } ?: 0
                val flags = (if (intent.mid != null) 1 else 0) or
                    (if (intent.recipient != null) 2 else 0) or (f1 shl 2) or (f2 shl 4)
                o.write(flags); o.write(intent.listVersion)
                o.write(intent.tokenIn.bytes()); o.write(intent.tokenOut.bytes())
                // OutputStream.write(Int) keeps only the low 8 bits, so the middle token takes one
                // byte.
                intent.mid?.let { o.write(it.toInt()) }
                o.write(lp(intent.amountIn)); o.write(lp(intent.minGross))
                o.write(u32(intent.deadline)); o.write(intent.feeVer)
                intent.recipient?.let { o.write(it) }
            }
            is SwapIntent.Approve -> { o.write(KIND_APPROVE); o.write(txid.copyOfRange(0, 4))
                o.write(intent.listVersion); o.write(intent.token.bytes())
                intent.amount.let { a -> when {
                    a == null -> o.write(0)
                    a.signum() == 0 -> o.write(2)
                    else -> { o.write(1); o.write(lp(a)) } } } }
            is SwapIntent.Wrap -> { o.write(KIND_WRAP); o.write(txid.copyOfRange(0, 4))
                o.write(if (intent.unwrap) 1 else 0); o.write(lp(intent.amount)) }
        }
        // Same order as decode(): nonce, max fee, priority fee, gas limit.
        o.write(lp(BigInteger.valueOf(fees.nonce))); o.write(lp(fees.maxFeeWei)); o.write(lp(fees.maxPrioWei))
        o.write(lp(BigInteger.valueOf(fees.gasLimit)))
        // r and s are always written as full 32-byte words, which decode() reads with take(32).
        o.write(yParity); o.write(u256(r)); o.write(u256(s))
        return o.toByteArray()
    }

    /**
     * Big-endian low 32 bits of the value; higher bits are dropped.
     */
    private fun u32(v: Long): ByteArray = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun u256(v: BigInteger): ByteArray = AbiCodec.word(v)

    /**
     * The kind constants are the first payload byte and select the branch in both payload() and
     * decode().
     */
    const val KIND_SWAP = 1; const val KIND_APPROVE = 2; const val KIND_WRAP = 3; const val MODE = 7
}
