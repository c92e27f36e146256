package network.minutes.hardline.batch

import java.math.BigInteger
import java.security.MessageDigest

import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.BtcCoinSelect
import network.minutes.hardline.crypto.BtcTx
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hlp.SendState
import network.minutes.hardline.hlp.UtxoState
import network.minutes.hardline.store.Session

import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * The Bitcoin-family side of a batch send: the wallet's identity on a
 * UTXO chain, and the parsing of its sync codes.
 *
 *   • [of] derives the wallet's coin, address and signing key;
 *   • [parse] maps a sync code onto a UTXO set and fee rate.
 */
object UtxoOwn {

    /** BIP32 hardened-index offset. */
    private const val H = 2147483648L

    /** The wallet's identity on one Bitcoin-family chain. */
    class Own(
        val code: String,
        val coin: BtcTx.Coin,
        val addr: String,
        /** The BIP32 private key for [addr]. */
        val key: BigInteger,
        val model: BtcCoinSelect.SizeModel,
        /** Same value as [chainCodeFor] gives for [code]. */
        val chainCode: String,
        /** The tag passed to [UtxoState.parse]. */
        val tag: String,
        val symbol: String,
        val network: String,
        val syncChain: String,
    )

    /** A checked UTXO set with its fee rate. */
    class State(val utxos: List<BtcTx.Utxo>, val feeRate: Long) {
        /**
         * The sum of all UTXO values in satoshis, or 0 when the set is empty.
         */
        val total: Long get() = utxos.sumOf { it.valueSats }
    }

    /** RIPEMD-160 of SHA-256. */
    private fun hash160(data: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
        val digest = RIPEMD160Digest()
        digest.update(sha, 0, sha.size)
        val out = ByteArray(20)
        digest.doFinal(out, 0)
        return out
    }

    /**
     * Every code other than btc and ltc maps to "14", so an unknown code is not rejected here.
     */
    fun chainCodeFor(code: String): String = when (code) {
        "btc" -> "01"
        "ltc" -> "13"
        else -> "14"
    }

    /**
     * The derivation paths are m/84'/0'/0'/0/idx for Bitcoin, m/84'/2'/0'/0/idx for Litecoin and
     * m/44'/3'/0'/0/idx for Dogecoin, where adding H hardens a level. The chain code given to Own
     * matches chainCodeFor, and any other code throws.
     */
    fun of(code: String, seed: ByteArray, idx: Long = Session.index): Own = when (code) {
        "btc" -> Own(
            code, BtcTx.Coin.BITCOIN, Btc.bitcoin(seed, idx),
            Bip32.derivePath(seed, longArrayOf(H + 84, H, H, 0L, idx)).key,
            BtcCoinSelect.SEGWIT, "01", "btc", "BTC", "Bitcoin", "bitcoin",
        )
        "ltc" -> Own(
            code, BtcTx.Coin.LITECOIN, Btc.litecoin(seed, idx),
            Bip32.derivePath(seed, longArrayOf(H + 84, H + 2, H, 0L, idx)).key,
            BtcCoinSelect.SEGWIT, "13", "ltc", "LTC", "Litecoin", "litecoin",
        )
        "doge" -> {
            val key = Bip32.derivePath(seed, longArrayOf(H + 44, H + 3, H, 0L, idx)).key
            // Version byte 30, then the hash160 of the compressed public key.
            val addr = Base58.checkEncode(
                byteArrayOf(30) + hash160(Secp.pubCompressed(key)),
            )
            Own(
                code, BtcTx.Coin.DOGECOIN, addr, key,
                BtcCoinSelect.LEGACY, "14", "doge", "DOGE", "Dogecoin", "dogecoin",
            )
        }
        else -> throw IllegalArgumentException("not a Bitcoin-family code: $code")
    }

    /** The coin code named by a sync code's `HLS2` tag, or null. */
    fun codeOfState(raw: String): String? {
        // Pasted whitespace is trimmed first. The prefix match is case-sensitive and includes the
        // trailing colon.
        val s = raw.trim()
        return when {
            s.startsWith("HLS2:btc:") -> "btc"
            s.startsWith("HLS2:ltc:") -> "ltc"
            s.startsWith("HLS2:doge:") -> "doge"
            else -> null
        }
    }

    /** Parses [raw] as a sync code for [own]'s wallet. Returns the checked
     *  UTXO set, or null and the message to show. */
    fun parse(own: Own, raw: String): Pair<State?, String?> {
        // One script, built from the wallet's own address, is attached to every UTXO, and own.key
        // signs each of them.
        val script = BtcTx.addressToScriptPubKey(own.coin, own.addr)
        if (own.code == "btc") {
            val s = SendState.parse(raw)
                ?: return null to "That is not a Bitcoin sync code."
            // The code's address is compared with the lowercased wallet address, so it must
            // already be lowercase to match.
            if (s.address != own.addr.lowercase())
                return null to "That sync code is for a different wallet."
            return State(
                s.utxos.map { BtcTx.Utxo(it.txid, it.vout, it.valueSats, script, own.key) },
                s.feeRate,
            ) to null
        }
        val pay = UtxoState.parse(own.tag, raw)
            ?: return null to "That is not a ${own.network} sync code."
        if (!UtxoState.isForThisWallet(own.addr, pay))
            return null to "That sync code is for a different wallet."
        // Only Dogecoin UTXOs get a script check; Litecoin uses the parsed list as it is.
        val list = if (own.code == "doge") {
            // Dogecoin UTXOs are checked against the wallet's script first.
            when (val d = UtxoState.verifyDoge(pay, script)) {
                is UtxoState.DogeCheck.Ok -> d.utxos
                else -> return null to UtxoState.dogeMessage(d)
            }
        } else pay.utxos
        return State(
            list.map { BtcTx.Utxo(it.txid, it.vout, it.valueSats, script, own.key) },
            pay.feeRate,
        ) to null
    }
}
