package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import network.minutes.hardline.crypto.RlpDecode

/**
 * Rail (v1): multi-network signed-transaction carrier.
 *
 * This device never signs and never builds; it VALIDATES already-signed bytes
 * and re-carries them byte-exact. Details are surfaced from the bytes, never edited.
 *
 * Input:
 *   - a bare EVM type-2 signed tx (0x02 || rlp[12]): summarized and re-carried
 *   - or an envelope `TELRPC-RAIL:1:<CC>:<hex>` (two-digit network code); validated
 *     and re-carried, details summarized only where decodable (EVM).
 * Anything else yields [Result.Bad].
 */
object RailImport {

    const val PREFIX = "TELRPC-RAIL:1:"
    private const val MAX_BYTES = 2048

    /** A validated signed transaction. */
    data class Rail(
        val chainCode: String,   // two-digit rail code of the target network
        val signed: ByteArray,   // the exact signed bytes — re-carried unchanged
        val network: String,     // human network (Ethereum, Base, ...)
        val txid: String?,       // transaction hash (EVM only)
        val summary: String,     // human-readable details parsed from the bytes
    ) {
        /** The Hlp frame of the signed bytes, wrapped in `*`…`#`. */
        fun frame(): String = "*" + Hlp.frame(0, chainCode, signed) + "#"
    }

    sealed class Result {
        data class Ok(val rail: Rail) : Result()
        data class Bad(val message: String) : Result()
    }

    /** Chain id → rail code: the fixed table plus every non-legacy chain from [EvmChains.ALL]. */
    private val EVM_CODE: Map<Long, String> = mapOf(
        1L to "02", 8453L to "03", 42161L to "04", 10L to "05", 137L to "06",
        56L to "07", 43114L to "08", 59144L to "26", 81457L to "27", 100L to "25",
        869L to "24", // World Mobile Chain
    ) + EvmChains.ALL
        .filter { it.chainId !in EvmChains.LEGACY }
        .associate { it.chainId to it.code }
    /**
     * Envelope codes are checked against this set to decide whether the bytes get full EVM
     * decoding.
     */
    private val EVM_CODES: Set<String> = EVM_CODE.values.toSet()

    private val NONEVM_NET: Map<String, String> = mapOf(
        "01" to "Bitcoin", "13" to "Litecoin", "14" to "Dogecoin",
        "10" to "Solana", "11" to "Tron", "12" to "XRP Ledger", "16" to "Cardano",
    )

    private fun buildEvm(bs: ByteArray, labeledCc: String?): Result {
        if ((bs[0].toInt() and 0xFF) != 2)
            return Result.Bad("The signed bytes are not a type-2 (EIP-1559) transaction.")
        // Offset 1 skips the type byte, so the RLP list is read from the payload after it.
        val f = RlpDecode.decodeList(bs, 1)
        // A signed type-2 list has 12 fields: the 9 unsigned ones plus yParity, r and s. Exactly 9
        // means the signature is missing.
        if (f.size != 12) {
            val why = if (f.size == 9) "That transaction is not signed yet. Sign it on your signer first."
            else "That is not a well-formed signed transaction."
            return Result.Bad(why)
        }
        val chainId = RlpDecode.asBigInteger(f[0]).toLong()
        val cc = EVM_CODE[chainId]
            ?: return Result.Bad("That transaction is for a network this rail does not carry (chain id $chainId).")
        // An envelope's code must equal the code derived from the signed chain id, so a label
        // cannot redirect bytes to another network.
        if (labeledCc != null && labeledCc != cc)
            return Result.Bad("The rail code and the signed transaction name different networks.")
        val toData = f[5].bytes
        // An empty `to` field marks contract creation; an address is exactly 20 bytes.
        val to = if (toData.size == 20) "0x" + toData.joinToString("") { "%02x".format(it) } else "contract creation"
        val value = RlpDecode.asBigInteger(f[6])
        val txid = Hlp.evmTxid(bs)
        val network = evmNet(chainId)
        val summary = buildString {
            appendLine("Carry a transaction signed on another device.")
            appendLine("Network: $network")
            appendLine("To: $to")
            appendLine("Amount (native): ${formatWei(value)}")
            append("This device does not sign; it carries the signed bytes exactly as received.")
        }
        return Result.Ok(Rail(cc, bs, network, txid, summary))
    }

    private fun evmNet(l: Long): String = when (l) {
        1L -> "Ethereum"; 8453L -> "Base"; 42161L -> "Arbitrum One"; 10L -> "Optimism"
        137L -> "Polygon"; 56L -> "BNB Smart Chain"; 43114L -> "Avalanche"
        59144L -> "Linea"; 81457L -> "Blast"; 100L -> "Gnosis"; 869L -> "World Mobile Chain"
        else -> EvmChains.byId(l)?.name ?: "EVM"
    }

    private fun formatWei(w: BigInteger): String = try {
        // Wei has 18 decimals, truncated to 6 places. For example, 1500000000000000000 becomes
        // 1.5, and 1 wei becomes 0.
        val d = BigDecimal(w).movePointLeft(18).setScale(6, RoundingMode.DOWN).stripTrailingZeros()
        (if (d.signum() == 0) BigDecimal.ZERO else d).toPlainString()
    } catch (e: Exception) { "0" }

    private fun hexBytes(text: String): ByteArray? {
        val t = text.trim().removePrefix("0x").removePrefix("0X")
        // Each byte needs two hex digits, so odd lengths are rejected.
        if (t.isEmpty() || t.length % 2 != 0) return null
        if (!t.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        // Digits pair up high nibble first, so "0aff" gives the bytes 0x0a and 0xff.
        return ByteArray(t.length / 2) { ((Character.digit(t[it * 2], 16) shl 4) + Character.digit(t[it * 2 + 1], 16)).toByte() }
    }

    private fun parseBare(text: String): Result {
        val b = hexBytes(text)
            ?: return Result.Bad("That is not a signed transaction. Scan the signer's transaction code, or use a TELRPC-RAIL code.")
        // Both callers check for empty input, so `buildEvm` can always read the first byte.
        if (b.isEmpty() || b.size > MAX_BYTES) return Result.Bad("The signed transaction is an implausible size.")
        val prefix = b[0].toInt() and 0xFF
        if (prefix != 0x02) {
            return Result.Bad("Only type-2 (EIP-1559) signed transactions can be carried bare. Use a TELRPC-RAIL code for others.")
        }
        return buildEvm(b, null)
    }

    private fun parseEnvelope(inner: String): Result {
        val colon = inner.indexOf(':')
        // The colon must sit at index 2, leaving exactly two characters for the code, as in
        // "02:…".
        if (colon != 2) return Result.Bad("That rail code is malformed (expected a 2-digit network code).")
        val cc = inner.substring(0, 2)
        if (!cc.all { it.isDigit() }) return Result.Bad("That rail code is malformed (network code must be digits).")
        val b = hexBytes(inner.substring(colon + 1)) ?: return Result.Bad("The signed bytes are not valid hex.")
        if (b.isEmpty() || b.size > MAX_BYTES) return Result.Bad("The signed transaction is an implausible size.")
        // EVM codes are tried before the non-EVM table, so those envelopes are decoded and
        // cross-checked against their chain id.
        if (cc in EVM_CODES) return buildEvm(b, cc)
        val network = NONEVM_NET[cc]
        if (network != null) {
            val summary = "Carry a signed $network transaction (${b.size} bytes). " +
                "This device does not sign; it carries the bytes exactly as received."
            return Result.Ok(Rail(cc, b, network, null, summary))
        }
        return Result.Bad("That network is not one this rail can carry yet.")
    }

    /**
     * Classify and validate a scanned signed-transaction code. Errors are returned
     * as [Result.Bad]. A `Result.Ok` is a validated signed transaction ready to carry.
     */
    fun parse(text: String?): Result {
        val t = (text ?: "").trim()
        if (t.isEmpty()) return Result.Bad("Nothing was scanned. Point at the signed-transaction code.")
        // Any exception from decoding malformed bytes becomes `Result.Bad`, so `parse` reports
        // errors instead of throwing them.
        return try {
            // The prefix match is case-sensitive; anything else is treated as bare hex.
            if (t.startsWith(PREFIX)) parseEnvelope(t.substring(PREFIX.length)) else parseBare(t)
        } catch (e: Exception) {
            Result.Bad("That code is not a readable signed transaction. Check the signer and scan again.")
        }
    }
}
