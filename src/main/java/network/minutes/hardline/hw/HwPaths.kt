/*
 * Builds hardware-wallet derivation paths as LongArray levels, where a hardened level has bit 31
 * set. parse turns text such as "m/44'/60'/0'" into that form and text prints it back the same
 * way. path picks a layout by scheme and chain; the vendor only matters for EVM and SOL under
 * VENDOR.
 */
package network.minutes.hardline.hw

/** Every derivation path used for hardware wallets, in one place. */

object HwPaths {

    enum class Scheme { VENDOR, TELRPC }

    /**
     * Hardened flag, 2^31; for example 44L or H = 0x8000002C, which text prints as 44'.
     */
    private const val H = 0x80000000L

    /**
     * Keeps the first three levels of a payment path and appends 2/0, so [1852',1815',0',0,5]
     * becomes [1852',1815',0',2,0]; payment needs at least three entries.
     */
    @JvmStatic
    fun adaStake(payment: LongArray) = longArrayOf(payment[0], payment[1], payment[2], 2L, 0L)

    /**
     * The "m/" prefix is optional and a trailing ' sets H. Any non-numeric level throws
     * NumberFormatException. Example: "m/84'/0'/0'/0/3" gives [0x80000054, 0x80000000, 0x80000000,
     * 0, 3].
     */
    @JvmStatic
    fun parse(s: String): LongArray =
        s.removePrefix("m/").split("/")
            .map { if (it.endsWith("'")) H or it.dropLast(1).toLong() else it.toLong() }
            .toLongArray()

    /** The path for [account] on [chain]. VENDOR puts the account in the
     *  hardened account level (Ledger's EVM and SOL layouts differ from other
     *  vendors); TELRPC varies the address index instead, except where a chain's
     *  path has no address level. */
    @JvmStatic
    fun path(chain: HwChain, account: Long, scheme: Scheme, vendor: String): LongArray {
        val h = H
        return when (scheme) {
            // The account is the unhardened last level: EVM with account 3 gives m/44'/60'/0'/0/3.
            Scheme.TELRPC -> when (chain) {
                HwChain.EVM -> longArrayOf(44L or h, 60L or h, h, 0, account)
                HwChain.BTC -> longArrayOf(84L or h, h, h, 0, account)
                HwChain.LTC -> longArrayOf(84L or h, 2L or h, h, 0, account)
                HwChain.DOGE -> longArrayOf(44L or h, 3L or h, h, 0, account)
                // SOL and XTZ paths have no address level, so the account goes in the hardened
                // third level here.
                HwChain.SOL -> longArrayOf(44L or h, 501L or h, account or h, h)
                HwChain.XRP -> longArrayOf(44L or h, 144L or h, h, 0, account)
                HwChain.TRX -> longArrayOf(44L or h, 195L or h, h, 0, account)
                HwChain.ADA -> longArrayOf(1852L or h, 1815L or h, h, 0, account)
                HwChain.XLM -> longArrayOf(44L or h, 148L or h, account or h) // 3-element
                HwChain.XTZ -> longArrayOf(44L or h, 1729L or h, account or h, h)
                HwChain.BCH -> longArrayOf(44L or h, 145L or h, h, 0, account)
            }
            // The account is hardened at the third level: BTC with account 2 gives
            // m/84'/0'/2'/0/0.
            Scheme.VENDOR -> when (chain) {
                // Only Ledger moves the EVM account to the hardened level; other vendors get the
                // TELRPC layout.
                HwChain.EVM ->
                    if (vendor == "ledger") longArrayOf(44L or h, 60L or h, account or h, 0, 0)
                    else longArrayOf(44L or h, 60L or h, h, 0, account)
                HwChain.BTC -> longArrayOf(84L or h, h, account or h, 0, 0)
                HwChain.LTC -> longArrayOf(84L or h, 2L or h, account or h, 0, 0)
                HwChain.DOGE -> longArrayOf(44L or h, 3L or h, account or h, 0, 0)
                // Ledger's SOL path stops at the account level, without the trailing 0'.
                HwChain.SOL ->
                    if (vendor == "ledger") longArrayOf(44L or h, 501L or h, account or h)
                    else longArrayOf(44L or h, 501L or h, account or h, h)
                HwChain.XRP -> longArrayOf(44L or h, 144L or h, account or h, 0, 0)
                HwChain.TRX -> longArrayOf(44L or h, 195L or h, account or h, 0, 0)
                HwChain.ADA -> longArrayOf(1852L or h, 1815L or h, account or h, 0, 0)
                HwChain.XLM -> longArrayOf(44L or h, 148L or h, account or h)
                HwChain.XTZ -> longArrayOf(44L or h, 1729L or h, account or h, h)
                HwChain.BCH -> longArrayOf(44L or h, 145L or h, account or h, 0, 0)
            }
        }
    }

    /** Formats a path as "m/…", hardened levels marked with '. */
    @JvmStatic
    fun text(p: LongArray): String = "m/" + p.joinToString("/") { c ->
        if (c and H != 0L) "${c and (H - 1)}'" else c.toString()
    }
}
