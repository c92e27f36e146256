/*
 * Records the latest balance read for each chain into preferences and turns it into display text.
 * noteSync picks a parser by read code, rejects states that fail to parse or belong to another
 * address, scales the integer amount by the chain's decimals and hands the text to fileRead.
 * fileRead writes the balance and its request time under a ticker|network key with the account
 * scope appended. readCode goes the other way, choosing the code to request for a ticker and
 * network from the stored capability mask. Nano also keeps its raw state and read time per
 * address.
 */
package network.minutes.hardline.store

import android.content.Context

import java.math.BigDecimal
import java.math.BigInteger

import network.minutes.hardline.hlp.AcctChains
import network.minutes.hardline.hlp.AdaBalanceCode
import network.minutes.hardline.hlp.Bch
import network.minutes.hardline.hlp.Midnight
import network.minutes.hardline.hlp.Nano
import network.minutes.hardline.hlp.SolState
import network.minutes.hardline.hlp.TrxState
import network.minutes.hardline.hlp.XrpState
import network.minutes.hardline.ui.kit.Holdings

object ChainSyncBook {

    /**
     * The raw Nano state and its read time are kept per address under these two key prefixes.
     */
    private fun key(addr: String) = "chainsync_nano_" + addr
    private fun atKey(addr: String) = "chainsync_nano_at_" + addr

    /**
     * Returns null when nothing is stored, when the stored text no longer parses, or when it
     * parses to a different address.
     */
    fun nano(ctx: Context, address: String): Nano.State? {
        val s = Prefs.raw(ctx).getString(key(address), null) ?: return null
        val parsed = Nano.parseHls2(s)
        if (parsed == null || parsed.address != address) return null
        return parsed
    }

    /**
     * Millisecond time of the last accepted noteNano for this address, or 0 when none was
     * recorded.
     */
    fun nanoAt(ctx: Context, address: String): Long =
        Prefs.raw(ctx).getLong(atKey(address), 0L)

    /**
     * Gives the count of pending entries and the more flag, or (0, false) when no usable state is
     * stored.
     */
    fun nanoPending(ctx: Context, address: String): Pair<Int, Boolean> {
        val st = nano(ctx, address) ?: return 0 to false
        return st.pending.size to st.more
    }

    /**
     * Text that fails to parse or names another address is ignored, so the raw state, its read
     * time and the file balance all stay untouched.
     */
    fun noteNano(ctx: Context, address: String, hls2: String, balanceAtMs: Long) {
        val parsed = Nano.parseHls2(hls2) ?: return
        if (parsed.address != address) return
        val readAt = System.currentTimeMillis()
        Prefs.raw(ctx).edit()
            .putString(key(address), hls2)
            .putLong(atKey(address), readAt)
            .apply()
        val ticker = "XNO"
        val network = "Nano"
        val fileKey = ticker + "|" + network
        val bal = Nano.fmt(parsed.balance)
        fileRead(ctx, fileKey, bal, readAt, balanceAtMs)
    }

    /**
     * Returns the formatted balance with its ticker, or null for an unknown code, unparsable text,
     * a state for another wallet, or any exception thrown while parsing or scaling.
     */
    fun noteSync(ctx: Context, code: String, hls2: String, ownAddr: String, balanceAtMs: Long): String? {
        return try {
            val readAt = System.currentTimeMillis()
            when (code) {
                "10" -> {
                    val p = SolState.parse(hls2)
                    // Only these four state kinds carry lamports; any other parsed kind leaves lam
                    // null and the call returns null.
                    val lam = when (p) {
                        is SolState.Ready -> p.lamports
                        is SolState.Setup2 -> p.lamports
                        is SolState.Foreign -> p.lamports
                        is SolState.NoSetup -> p.lamports
                        else -> null
                    }
                    if (p == null || lam == null || !SolState.isForThisWallet(ownAddr, p)) return null
                    // Lamports have nine decimals, so 1500000000 becomes 1.5 and the result is
                    // "1.5 SOL".
                    return noteSyncFile(ctx, readAt, balanceAtMs, "SOL|Solana",
                        BigDecimal(lam).movePointLeft(9), "SOL")
                }
                "11" -> {
                    val p = TrxState.parse(hls2)
                    val quote = p?.v3
                    if (p == null || quote == null || !TrxState.isForThisWallet(ownAddr, p)) return null
                    return noteSyncFile(ctx, readAt, balanceAtMs, "TRX|Tron",
                        BigDecimal(quote.trxSun).movePointLeft(6), "TRX")
                }
                "12" -> {
                    val p = XrpState.parse(hls2)
                    val drops = p?.balanceDrops
                    if (p == null || drops == null || !XrpState.isForThisWallet(ownAddr, p)) return null
                    return noteSyncFile(ctx, readAt, balanceAtMs, "XRP|XRP Ledger",
                        BigDecimal(drops).movePointLeft(6), "XRP")
                }
                "15" -> {
                    val p = Bch.parseHls2(hls2)
                    // A state with more set is incomplete, so no balance is recorded until the
                    // final state arrives.
                    if (p == null || p.more || !Bch.sameWallet(p.address, ownAddr)) return null
                    noteBch(ctx, p, balanceAtMs)
                    return Bch.fmt(p.total) + " BCH"
                }
                "52" -> {
                    val p = Nano.parseHls2(hls2)
                    if (p == null || p.address != ownAddr) return null
                    // The trimmed raw text is passed on; noteNano parses it again and stores both
                    // the raw state and the file balance.
                    noteNano(ctx, ownAddr, hls2.trim(), balanceAtMs)
                    return Nano.fmt(p.balance) + " XNO"
                }
                else -> {
                    val chain = AcctChains.Chain.ofCode(code) ?: return null
                    val st = AcctChains.parseHls2(hls2)
                    val amt = st?.let { balanceOf(it) } ?: return null
                    // The chain is compared by identity, so a state for a different chain than the
                    // one named by code is rejected even when the address matches.
                    if (st.chain !== chain || st.address != ownAddr) return null
                    val key = chain.ticker + "|" + chain.network
                    val value = BigDecimal(amt).movePointLeft(chain.decimals)
                    return noteSyncFile(ctx, readAt, balanceAtMs, key, value, chain.ticker)
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the pair is unknown, the chain has no code, or the required capability bit
     * is clear. The ticker is upper-cased, but the network must match exactly.
     */
    fun readCode(ctx: Context, ticker: String, net: String): String? {
        // Each read code is only offered when the matching capability bit is set.
        val caps = Prefs.gridCaps(ctx)
        when (ticker.uppercase() + "|" + net) {
            "SOL|Solana" -> return "10"
            "TRX|Tron" -> {
                if (readCodeHas(caps, 256)) return "11"
                return null
            }
            "XRP|XRP Ledger" -> {
                if (readCodeHas(caps, 1)) return "12"
                return null
            }
            "XNO|Nano" -> {
                if (readCodeHas(caps, 2048)) return "52"
                return null
            }
            "BCH|Bitcoin Cash" -> {
                if (readCodeHas(caps, 1024)) return "15"
                return null
            }
        }
        // Pairs not listed above are looked up by ticker and accepted only when that chain's
        // network equals net.
        val chain = AcctChains.Chain.ofTicker(ticker)?.takeIf { it.network == net } ?: return null
        val code = chain.code ?: return null
        if (!readCodeHas(caps, 256)) return null
        return code
    }

    private fun readCodeHas(mask: Int, bit: Int) = (mask and bit) != 0

    /**
     * Only code 11 gets the wallet's own address as its destination.
     */
    fun readDest(code: String, ownAddr: String): String {
        if (code == "11") return ownAddr
        return ""
    }

    private fun balanceOf(st: AcctChains.State): BigInteger = when (st) {
        is AcctChains.XlmState -> st.balance
        is AcctChains.AtomState -> st.balance
        is AcctChains.NearState -> st.balance
        is AcctChains.TonState -> st.balance
        is AcctChains.XtzState -> st.balance
    }

    /**
     * The balance is stamped with computedAtMs in seconds, while the request time is stored in
     * milliseconds.
     */
    private fun fileRead(ctx: Context, fileKey: String, value: String, computedAtMs: Long, balanceAtMs: Long) {
        val k = fileKey + Accounts.scope(ctx)
        Prefs.setEchoBalance(ctx, k, value, computedAtMs / 1000)
        // Fall back to the computation time when the balance time is unset or in the future.
        val reqAt = if (balanceAtMs in 1..computedAtMs) balanceAtMs else computedAtMs
        Prefs.setEchoBalanceReqAt(ctx, k, reqAt)
    }

    private fun noteSyncFile(
        ctx: Context, readAt: Long, balanceAtMs: Long,
        fileKey: String, value: BigDecimal, ticker: String
    ): String {
        // Stripping zeros and printing with toPlainString keeps exponents out of the text. For
        // example, 10000000 sun scales to 10.000000, strips to 1E+1, and still prints "10". The
        // signum check prints any zero as "0" whatever its scale.
        val plain = value.stripTrailingZeros()
        val bal = if (plain.signum() == 0) "0" else plain.toPlainString()
        fileRead(ctx, fileKey, bal, readAt, balanceAtMs)
        return "$bal $ticker"
    }

    fun noteBch(ctx: Context, st: Bch.State, balanceAtMs: Long) {
        // Incomplete states are skipped here too, so direct callers follow the same rule as
        // noteSync.
        if (st.more) return
        val readAt = System.currentTimeMillis()
        fileRead(ctx, "BCH|Bitcoin Cash", Bch.fmt(st.total), readAt, balanceAtMs)
    }

    /**
     * Removes only the raw state; the read time under the at key is kept.
     */
    fun forgetNano(ctx: Context, address: String) {
        Prefs.raw(ctx).edit().remove(key(address)).apply()
    }

    /**
     * The balance time is clamped to now and then passed as both the computation and the balance
     * time, so the stored seconds stamp follows the balance time rather than the read time.
     */
    fun noteCardano(ctx: Context, lovelace: Long, balanceAtMs: Long) {
        val now = System.currentTimeMillis()
        val reqAt = if (balanceAtMs in 1..now) balanceAtMs else now
        fileRead(ctx, "ADA|Cardano", AdaBalanceCode.fmt(lovelace), reqAt, reqAt)
        Holdings.markFromComputer(ctx, "ADA|Cardano" + Accounts.scope(ctx), reqAt / 1000)
    }

    /**
     * Unlike noteCardano, the stamp given to fileRead and Holdings is the current time; only the
     * request time falls back inside fileRead.
     */
    fun noteMidnight(ctx: Context, stardust: Long, balanceAtMs: Long) {
        val now = System.currentTimeMillis()
        fileRead(ctx, "NIGHT|Midnight", Midnight.fmt(stardust), now, balanceAtMs)
        Holdings.markFromComputer(ctx, "NIGHT|Midnight" + Accounts.scope(ctx), now / 1000)
    }

}
