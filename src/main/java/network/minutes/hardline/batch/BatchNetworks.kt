package network.minutes.hardline.batch

import android.content.Context
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.SendItem
import network.minutes.hardline.hlp.SendKind
import network.minutes.hardline.ui.RecipientPicker

/**
 * The batch network registry: which coins can join a batch, the code each
 * one takes, and how to find a registry entry from an operator-visible code.
 *
 * The codes are lowercase:
 *
 *   * UTXO chains and single-asset chains use a fixed code or the symbol
 *     alone: `btc`, `sol`, `xrp`; a few carry the chain as well
 *     (`sol-usdc`, `trx-usdt`).
 *   * EVM chains use network slug and asset: `base-eth` (a native coin),
 *     `base-usdc` (an ERC-20 on that chain). Ethereum's native is `eth`.
 *
 * The entries are derived from [SendItem.list] and the chain-id → slug map
 * below. The one thing registered by hand is [ALIASES], which maps other
 * words an operator may type onto the real code.
 *
 * `USDC-compact` has no code and so never appears as an entry.
 */
object BatchNetworks {

    /** How the engine treats an entry. */
    enum class Mode {
        /** EVM chains. */
        EVM,
        /** BTC, LTC and DOGE UTXO chains. */
        UTXO,
        /** Codable and parseable but not executed in a batch. */
        UNAVAILABLE,
    }

    /** One registry entry: everything the screen and the parser need. */
    data class Net(
        val code: String,
        val item: SendItem,
        val mode: Mode,
        /** Recipient-family bucket from [RecipientPicker.familyOf]. */
        val family: String?,
    ) {
        /** Human label, e.g. "BTC on Bitcoin", "USDC on Base". */
        val label: String
            get() = "${item.symbol} on ${item.network}"
    }

    /** EVM chain id → code segment. An EVM chain absent here has no code. */
    private val SLUG: Map<Long, String> = buildMap {
        // The order of these puts sets [chainOrder]. A registry put on a key already here replaces
        // the slug but keeps its position. New chain ids go after Gnosis.
        put(1L, "eth")         // Ethereum
        put(8453L, "base")     // Base
        put(42161L, "arb")     // Arbitrum
        put(10L, "op")         // Optimism
        put(137L, "polygon")   // Polygon Mainnet
        put(56L, "bsc")        // BNB Smart Chain
        put(43114L, "avax")    // Avalanche C-Chain
        put(869L, "wmc")       // Worldmobile Chain
        put(59144L, "linea")   // Linea
        put(81457L, "blast")   // Blast
        put(100L, "gnosis")    // Gnosis Chain
        // Non-legacy registry chains with a slug; their slug wins over the above.
        EvmChains.ALL
            .filter { it.chainId !in EvmChains.LEGACY && it.slug != null }
            .forEach { put(it.chainId, it.slug!!) }
    }

    /** Other strings an operator may type, mapped onto the real code.
     * Token codes themselves are not listed; [find] matches them directly. */
    private val ALIASES: Map<String, String> = mapOf(
        // Ether's registry code is the short "eth".
        "ethereum" to "eth",
        "eth-eth" to "eth",
        // Long names of covered coins, and the Polygon tickers.
        "bitcoin" to "btc",
        "litecoin" to "ltc",
        "dogecoin" to "doge",
        "pol" to "polygon-pol",
        "matic" to "polygon-pol",
        // A native token's own ticker standing for its network's native entry.
        "bnb" to "bsc-bnb",
        "avax" to "avax-avax",
        "wmtx" to "wmc-wmtx",
    )

    /** Every entry that has a code, in [SendItem.list] order; when two
     * items fold to one code the first wins. */
    fun all(ctx: Context): List<Net> {
        // Insertion order keeps entries in [SendItem.list] order, and keying by code removes
        // duplicates.
        val out = LinkedHashMap<String, Net>()
        for (item in SendItem.list(ctx)) {
            val code = codeFor(item) ?: continue
            // Later duplicates are dropped silently, so the earlier item in [SendItem.list] owns
            // the code.
            if (code in out) continue        // two SendItems folding to one code
            out[code] = Net(code, item, modeOf(item.kind), RecipientPicker.familyOf(item.kind))
        }
        return out.values.toList()
    }

    /** The entries the batch screen and the parser can actually use. */
    fun batchable(ctx: Context): List<Net> =
        all(ctx).filter { it.mode != Mode.UNAVAILABLE }

    /** The code for one SendItem, null when it has none (an EVM item whose
     * chain has no slug, or USDC-compact). */
    fun codeFor(item: SendItem): String? = when (item.kind) {
        // Ethereum's native coin takes the bare "eth", not "eth-eth"; other natives get slug and
        // symbol, so ETH on Base becomes "base-eth". The alias "eth-eth" maps back to "eth".
        SendKind.NATIVE -> if (item.chainId == 1L) "eth" else SLUG[item.chainId]?.let { "$it-${item.symbol.lowercase()}" }
        // An ERC-20 on a chain with no slug has no code, so [all] leaves it out entirely.
        SendKind.ERC20 -> SLUG[item.chainId]?.let { "$it-${item.symbol.lowercase()}" }
        SendKind.BTC_UTXO -> "btc"
        SendKind.LTC_UTXO -> "ltc"
        SendKind.DOGE_UTXO -> "doge"
        SendKind.ADA_UTXO -> "ada"
        SendKind.SOL_NATIVE -> "sol"
        SendKind.SOL_USDC -> "sol-usdc"
        SendKind.XRP_NATIVE -> "xrp"
        SendKind.TRX_NATIVE -> "trx"
        SendKind.TRX_USDT -> "trx-usdt"
        // The remaining kinds use the lowercase symbol alone.
        SendKind.BCH_UTXO, SendKind.NANO, SendKind.MIDNIGHT,
        SendKind.SOON, SendKind.ACCT ->
            item.symbol.lowercase()
        // A null code keeps the item out of [all], so it is not even listed under "Not available
        // in batch yet".
        SendKind.USDC_COMPACT -> null        // never batched
    }

    /** Resolve an operator-visible code to its entry, batch-capable or
     * not (null for a code that names no entry). Applies [normalise] first. */
    fun find(ctx: Context, raw: String): Net? {
        val code = normalise(raw)
        // Blank or whitespace-only input returns null without building the entry list.
        if (code.isEmpty()) return null
        // The entry list is rebuilt from [SendItem.list] on every call.
        return all(ctx).firstOrNull { it.code == code }
    }

    /** The "what can I write" guide: section title → codes, in display order. */
    fun guide(ctx: Context): List<Pair<String, List<String>>> {
        val all = all(ctx)
        // Only tokens are re-sorted, by chain position and then code, so "base-usdc" comes before
        // "arb-usdc". The other sections keep list order.
        return listOf(
            "Bitcoin family (one transaction per coin)" to all.filter { it.mode == Mode.UTXO }.map { it.code },
            "Native coins" to all
                .filter { it.mode == Mode.EVM && it.item.kind == SendKind.NATIVE }
                .map { it.code },
            "Tokens" to all
                .filter { it.mode == Mode.EVM && it.item.kind == SendKind.ERC20 }
                .sortedWith(compareBy({ chainOrder(it.item.chainId) }, { it.code }))
                .map { it.code },
            "Not available in batch yet" to all
                .filter { it.mode == Mode.UNAVAILABLE }
                .map { it.code },
        )
    }

    /** A chain's native-coin item by chain id, or null when none is listed. */
    fun nativeOf(ctx: Context, chainId: Long): SendItem? =
        SendItem.list(ctx).firstOrNull { it.kind == SendKind.NATIVE && it.chainId == chainId }

    /** Trim and lowercase; then apply [ALIASES]. The normalisation [find] uses. */
    fun normalise(raw: String): String {
        val base = raw.trim().lowercase()
        // Aliases are applied once, to the trimmed lowercase form, so " Bitcoin " becomes "btc".
        // An alias target is not looked up again.
        return ALIASES[base] ?: base
    }

    /** Display order within the EVM-token section: the position of the chain
     * in [SLUG], or 99 for a chain not in it. */
    private fun chainOrder(id: Long): Int =
        SLUG.keys.indexOf(id).let { if (it < 0) 99 else it }

    /**
     * Any kind not named here, including ADA, SOL, XRP, TRX and new kinds, becomes UNAVAILABLE.
     */
    private fun modeOf(kind: SendKind): Mode = when (kind) {
        SendKind.NATIVE, SendKind.ERC20 -> Mode.EVM
        SendKind.BTC_UTXO, SendKind.LTC_UTXO, SendKind.DOGE_UTXO -> Mode.UTXO
        else -> Mode.UNAVAILABLE
    }
}
