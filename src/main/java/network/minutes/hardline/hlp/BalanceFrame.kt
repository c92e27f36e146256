/*
 * Builds balance-query frames for receive-catalog entries. ccFor maps each network and ticker pair
 * to a two-digit code, or to null when unsupported. build then picks a payload by that code: a
 * Bitcoin witness program, an alternate-chain payload, a token contract plus the own address, or
 * just the own address. It finishes with a five-digit CRC16 and the '*' and '#' delimiters.
 * Payloads read the shared Session state, and token support depends on TokenRegistry and the
 * user's CustomTokens.
 */
package network.minutes.hardline.hlp

import android.content.Context
import java.util.Locale
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.Session

object BalanceFrame {
    /**
     * Shared code for non-native tokens on named EVM chains; build puts the chain's code in front
     * of the payload so chains stay distinct.
     */
    private const val TOKEN_CC = "93"
    private const val BASE = 8453L

    /**
     * Looks up the ticker in the built-in registry for chain 8453 first, ignoring case, then in
     * the user's custom tokens. Returns null if neither has it.
     */
    private fun baseContract(ctx: Context, ticker: String): String? =
        TokenRegistry.forChain(BASE)
            .firstOrNull { it.symbol.equals(ticker, ignoreCase = true) }?.contract
            ?: CustomTokens.list(ctx)
                .firstOrNull { it.chainId == BASE && it.symbol.equals(ticker, ignoreCase = true) }?.contract

    /**
     * The contract is looked up only to confirm the token exists, and its value is discarded. The
     * result is the shared token code, or null for an unknown chain or ticker.
     */
    private fun tokenOn(ctx: Context, network: String, ticker: String): String? {
        val chain = EvmChains.byName(network) ?: return null
        tokenContract(ctx, chain.chainId, ticker) ?: return null
        return TOKEN_CC
    }

    private fun tokenContract(ctx: Context, chainId: Long, ticker: String): String? =
        TokenRegistry.forChain(chainId)
            .firstOrNull { it.symbol.equals(ticker, ignoreCase = true) }?.contract
            ?: CustomTokens.list(ctx)
                .firstOrNull { it.chainId == chainId && it.symbol.equals(ticker, ignoreCase = true) }?.contract

    // Decodes the data part of a bech32 address, dropping the witness version and the
    // six-symbol checksum, and regroups the 5-bit symbols into bytes.
    private fun witnessProgram(addr: String): ByteArray {
        // The data part is everything after the last '1', the bech32 separator.
        val data = addr.substring(addr.lastIndexOf('1') + 1).lowercase(Locale.ROOT)
        val values = IntArray(data.length) { "qpzry9x8gf2tvdw0s3jn54khce6mua7l".indexOf(data[it]) }
        // For a 43-character ltc1q address, 39 data symbols remain after the four-character
        // prefix, and dropping the version and the checksum leaves 32.
        val program = values.copyOfRange(1, data.length - 6)
        val out = ArrayList<Byte>()
        var acc = 0
        var bits = 0
        for (v in program) {
            acc = acc shl 5 or v
            // bits counts the leftover bits in acc. When five more bits reach 8 or more, the top
            // byte is emitted and bits - 3 bits stay behind. So 32 symbols give 160 bits and
            // exactly 20 bytes. Only the low 13 bits of acc are ever read.
            if (bits + 5 >= 8) {
                bits -= 3
                out.add((acc shr bits and 0xff).toByte())
            } else {
                bits += 5
            }
        }
        return out.toByteArray()
    }

    const val ALT_CC = "84"

    /**
     * Any exception during decoding, including a failed require, makes the result null. A Dogecoin
     * address must decode to 21 bytes with version byte 0x1E.
     */
    fun altPayload(network: String, addr: String): String? = try {
        when (network) {
            "Cardano" -> "16" + Hlp.bytesToDigits(FullStateFlashRequestFrame.adaKeyHash(addr))
            "Midnight" -> Midnight.balancePayload(addr)
            "Dogecoin" -> Base58.checkDecode(addr)
                .takeIf { it.size == 21 && (it[0].toInt() and 0xff) == 0x1E }
                ?.let { "142" + Hlp.bytesToDigits(it.copyOfRange(1, 21)) }
            "Litecoin" -> when {
                // Only 43-character ltc1q addresses take the witness path, and require demands a
                // 20-byte program. Every other address is decoded as Base58Check with version
                // 0x30.
                addr.startsWith("ltc1q", false) && addr.length == 43 -> {
                    val wp = witnessProgram(addr)
                    require(wp.size == 20)
                    "130" + Hlp.bytesToDigits(wp)
                }
                else -> Base58.checkDecode(addr)
                    .takeIf { it.size == 21 && (it[0].toInt() and 0xff) == 0x30 }
                    ?.let { "132" + Hlp.bytesToDigits(it.copyOfRange(1, 21)) }
            }
            else -> null
        }
    } catch (_: Exception) { null }

    /**
     * For example, ticker "usdc" on network "Base" gives "USDC|Base".
     */
    fun assetKey(e: ReceiveCatalog.Entry): String = "${e.ticker.uppercase(Locale.ROOT)}|${e.network}"

    // Frame layout: "*" + balance code + payload digits + 5-digit CRC16 + "#".
    fun build(ctx: Context, e: ReceiveCatalog.Entry): String? {
        // The code is resolved before the session address, so an unsupported entry returns null
        // without touching Session.
        val cc = ccFor(ctx, e) ?: return null
        val address = Session.address ?: return null
        val own = Hlp.hex(address)
        val payload = when (cc) {
            "01" -> {
                val hw = Session.hw
                // A hardware wallet, when present, supplies the address at Session.index.
                // Otherwise it is derived from the seed.
                val btcAddr = if (hw != null) {
                    hw.address(HwChain.BTC, Session.index) ?: return null
                } else {
                    val seed = Session.seed ?: return null
                    Btc.bitcoin(seed, Session.index)
                }
                "0" + Hlp.bytesToDigits(witnessProgram(btcAddr))
            }
            ALT_CC -> {
                // A failure to resolve the entry's address becomes a null frame.
                val addr = try {
                    e.addr(ctx)
                } catch (_: Exception) {
                    return null
                }
                altPayload(e.network, addr) ?: return null
            }
            "91" -> {
                val contract = baseContract(ctx, e.ticker.uppercase(Locale.ROOT)) ?: return null
                // Contract bytes come before the own address bytes. No chain code is added,
                // because code 91 already means Base.
                Hlp.bytesToDigits(Hlp.hex(contract) + own)
            }
            TOKEN_CC -> {
                val chain = EvmChains.byName(e.network) ?: return null
                val contract = tokenContract(ctx, chain.chainId, e.ticker.uppercase(Locale.ROOT)) ?: return null
                chain.code + Hlp.bytesToDigits(Hlp.hex(contract) + own)
            }
            else -> Hlp.bytesToDigits(own)
        }
        // The CRC covers the code and the payload but not the delimiters. It is zero-padded to
        // five digits, so 42 becomes "00042".
        return "*" + cc + payload + "%05d".format(Hlp.crc16(cc + payload)) + "#"
    }

    /**
     * Uses code 99 over the own address only. It returns null when no session address is set.
     */
    fun buildCredit(): String? {
        val address = Session.address ?: return null
        val digits = Hlp.bytesToDigits(Hlp.hex(address))
        return "*99" + digits + "%05d".format(Hlp.crc16("99" + digits)) + "#"
    }

    fun supported(ctx: Context, e: ReceiveCatalog.Entry): Boolean = ccFor(ctx, e) != null

    fun ccFor(ctx: Context, e: ReceiveCatalog.Entry): String? {
        val t = e.ticker.uppercase(Locale.ROOT)
        return when (e.network) {
            "Bitcoin" -> if (t == "BTC") "01" else null
            "Ethereum" -> if (t == "ETH") "02" else tokenOn(ctx, e.network, t)
            "Arbitrum One" -> if (t == "ETH") "03" else tokenOn(ctx, e.network, t)
            "Optimism" -> if (t == "ETH") "04" else tokenOn(ctx, e.network, t)
            "Polygon" -> if (t == "POL") "05" else tokenOn(ctx, e.network, t)
            "BNB Smart Chain" -> if (t == "BNB") "06" else tokenOn(ctx, e.network, t)
            "Avalanche" -> if (t == "AVAX") "07" else tokenOn(ctx, e.network, t)
            "Cardano" -> if (t == "ADA") "$ALT_CC" else null
            "World Mobile Chain" -> if (t == "WMTX") "24" else null
            "Midnight" -> if (t == "NIGHT") "$ALT_CC" else null
            "Litecoin" -> if (t == "LTC") "$ALT_CC" else null
            "Dogecoin" -> if (t == "DOGE") "$ALT_CC" else null
            "Base" -> when {
                // On Base, USDC is checked before the registry lookup, so it always gets its own
                // code 90.
                t == "USDC" -> "90"
                t == "ETH" -> ETH_CC
                baseContract(ctx, t) != null -> "91"
                else -> null
            }
            else -> {
                // Networks not listed above get a code only if EvmChains knows them; the native
                // symbol is compared ignoring case.
                val chain = EvmChains.byName(e.network) ?: return null
                if (t == chain.symbol.uppercase(Locale.ROOT)) EvmChains.nativeBalanceCode(chain.chainId)
                else tokenOn(ctx, e.network, t)
            }
        }
    }

    const val ETH_CC = "08"
}
