package network.minutes.hardline.hlp

import android.content.Context
import java.math.BigInteger
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

// Builder for an arbitrary EVM contract call. The caller supplies `to`, value and
// `data` (a 4-byte selector + ABI-encoded args); we only build and sign.
object EvmCall {
    data class Built(val frame: String, val txid: String, val nonce: Long)

    private fun netName(chainId: Long): String = when (chainId) {
        1L -> "Ethereum"; 8453L -> "Base"; 42161L -> "Arbitrum One"; 10L -> "Optimism"
        137L -> "Polygon"; 56L -> "BNB Smart Chain"; 43114L -> "Avalanche"; 59144L -> "Linea"
        81457L -> "Blast"; 100L -> "Gnosis"; 869L -> "World Mobile Chain"
        else -> EvmChains.byId(chainId)?.name ?: "this network"
    }

    /** The missing-sync message, built from the network name. */
    private fun syncMessage(chainId: Long): String {
        val n = netName(chainId)
        return "Sync $n first: on a computer open wallet-sync.example/sync, choose $n, enter your address, and scan the code here. " +
            "Then place the call again."
    }

    fun build(ctx: Context, chainId: Long, chainCode: String, to: ByteArray,
              valueWei: BigInteger, data: ByteArray, gasLimit: Long): Built {
        // With no session address this fails with "locked" before any prefs are read.
        val addr = Session.address ?: error("locked")
        // All synced fee fields gate identically; we sign the synced maxFee / maxPri / nonce.
        val maxFeeStr = Prefs.evmMaxFee(ctx, chainId, addr) ?: throw NeedsSyncException(syncMessage(chainId))
        val maxPriStr = Prefs.evmMaxPriority(ctx, chainId, addr) ?: throw NeedsSyncException(syncMessage(chainId))
        // Unlike the fee fields, a missing nonce does not throw; it falls back to 0.
        val n = Prefs.raw(ctx).getLong(Prefs.evmNonceKey(chainId, addr), 0)
        // The stored fee strings are parsed as decimal BigIntegers, so a malformed value throws
        // NumberFormatException here.
        val signed = Eip1559.signedFull(chainId, n, BigInteger(maxPriStr), BigInteger(maxFeeStr),
            gasLimit, to, valueWei, data, Session.priv())
        val txid = Hlp.evmTxid(signed.raw)
        // The framed raw transaction is wrapped in "*" and "#". The nonce that was signed is
        // returned with it.
        return Built("*" + Hlp.frame(0, chainCode, signed.raw) + "#", txid, n)
    }
}
