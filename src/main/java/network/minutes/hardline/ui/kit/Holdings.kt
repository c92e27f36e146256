package network.minutes.hardline.ui.kit

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.math.BigDecimal
import java.math.RoundingMode
import network.minutes.hardline.hlp.BalanceEstimate
import network.minutes.hardline.hlp.BalanceFrame
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.HoldingsPlan
import network.minutes.hardline.hlp.ReceiveCatalog
import network.minutes.hardline.hlp.TaskMemo
import network.minutes.hardline.store.Accounts
import network.minutes.hardline.store.AssetPrefs
import network.minutes.hardline.store.BalanceBook
import network.minutes.hardline.store.ChainSyncBook
import network.minutes.hardline.store.History
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.StateGen
import network.minutes.hardline.ui.CoinLogo

object Holdings {

    /** A token as the UI sees it: the curated asset joined to its newest cached balance. */
    data class H(
        val name: String,
        val ticker: String,
        val network: String,
        val logo: String,
        val badge: String?,
        val amount: String,
        val at: Long,             // epoch seconds of the newest cached read of this token
        val via: String,          // "estimate" | "call" | "web" | "scan" (scan = chain RPC)
        /** Epoch seconds of the newest send or swap an estimate was moved by; 0 when the
         *  figure is not an estimate. */
        val estAt: Long = 0,
        /** How the underlying cached figure was read, kept apart from [via] once the row
         *  becomes an estimate. */
        val readVia: String = via
    ) {
        /**
         * The ticker is uppercased but the network is compared as written.
         */
        val key get() = "${ticker.uppercase()}|$network"

        /** The cached figure was itself stored as an estimate, with no read behind it. */
        val legacy get() = readVia == "legacy"

        /** The later of the cached read and the newest estimate adjustment. */
        val newest get() = maxOf(at, estAt)
    }

    /** A featured asset with no balance shown yet, and whether it can be read on demand. */
    data class U(
        val name: String,
        val ticker: String,
        val network: String,
        val logo: String,
        val badge: String?,
        val entry: ReceiveCatalog.Entry?,
        val readable: Boolean,
        val why: String?,
    ) {
        val key get() = "${ticker.uppercase()}|$network"
    }

    /** Native coins of non-EVM networks, as TICKER|network. */
    private val OTHER_NATIVE = setOf(
        "BTC|Bitcoin", "LTC|Litecoin", "DOGE|Dogecoin", "BCH|Bitcoin Cash",
        "SOL|Solana", "XRP|XRP Ledger", "ADA|Cardano", "TRX|Tron",
        "XLM|Stellar", "ATOM|Cosmos Hub", "TON|The Open Network",
        "NEAR|NEAR", "XTZ|Tezos", "XNO|Nano", "NIGHT|Midnight",
    )

    /** EVM chain natives as (symbol, network, chain id): a fixed list first, then every
     *  other chain EvmChains knows. */
    private val EVM_NATIVE: List<Triple<String, String, Long>> = buildList {
        add(Triple("ETH", "Ethereum", 1L))
        add(Triple("ETH", "Base", 8453L))
        add(Triple("ETH", "Arbitrum One", 42161L))
        add(Triple("ETH", "Optimism", 10L))
        add(Triple("POL", "Polygon", 137L))
        add(Triple("BNB", "BNB Smart Chain", 56L))
        add(Triple("AVAX", "Avalanche", 43114L))
        add(Triple("WMTX", "World Mobile Chain", 869L))
        // The fixed list goes first, so its symbols and names win. Any chain id already listed is
        // not added again from EvmChains.
        val seen = mapTo(HashSet()) { it.third }
        for (c in EvmChains.ALL) if (c.chainId !in seen) add(Triple(c.symbol, c.name, c.chainId))
    }

    private val memo = TaskMemo<List<Any?>, List<H>>()

    /** Collects every cached balance: catalogue reads, EVM native scans and, on the home
     *  wallet, the synced USDC and ETH figures, then applies estimates.
     *
     *  - [address] a watched account instead of the home wallet; it gets no synced figures.
     *  - [scope] overrides the account namespace of the cache keys. */
    private fun build(ctx: Context, address: String?, scope: String?): List<H> {
        val best = LinkedHashMap<String, H>()
        // When each token's balance was requested by call, in ms; falls back to the read time.
        val reqs = HashMap<String, Long>()
        // A failing catalogue still lets EVM scans and synced figures through.
        val catalogue = try { ReceiveCatalog.entries(ctx) } catch (e: Exception) { emptyList() }

        for (e in catalogue) {
            val assetKey = BalanceFrame.assetKey(e)
            val cacheKey = assetKey + (scope ?: Accounts.scope(ctx))
            // Entries with no cached balance give no row.
            val bal = Prefs.echoBalance(ctx, cacheKey) ?: continue
            val (name, logo, badge) = identity(ctx, e)
            val at = Prefs.echoBalanceAt(ctx, cacheKey)
            val estimate = isEstimate(ctx, cacheKey, at)
            val computerValue = isFromComputer(ctx, cacheKey, at)
            // A cached figure stored as an estimate stays "estimate" and is marked "legacy"
            // underneath, because no real read backs it.
            val via = if (estimate) "estimate" else if (computerValue) "web" else "call"
            val readVia = if (estimate) "legacy" else if (computerValue) "web" else "call"
            offer(best, H(name, e.ticker, e.network, logo, badge, bal, at, via = via, readVia = readVia))
            // Uses the request time only when it is set and not later than the read; otherwise the
            // read time. For example, at = 1000 s gives 1,000,000 ms.
            reqs[assetKey] = (Prefs.echoBalanceReqAt(ctx, cacheKey)
                .takeIf { it > 0 && it <= at * 1000 } ?: at * 1000)
        }

        // Cached native balances on every known EVM chain for this address.
        val evm = address ?: (Session.address ?: Prefs.address(ctx))
        if (evm != null) for (n in EVM_NATIVE) {
            // A chain whose cached balance can't be read is skipped, not shown as zero.
            val wei = try { Prefs.evmBalance(ctx, n.third, evm) } catch (e: Exception) { null } ?: continue
            val cat = catalogue.firstOrNull { it.ticker == n.first && it.network == n.second }
            offer(best, H(coinName(n.first, n.second),
                n.first, n.second,
                CoinLogo.forTicker(ctx, n.first, cat?.logo ?: n.first.lowercase()),
                CoinLogo.networkBadge(ctx, n.first, n.second), formatWei(wei), Prefs.evmBalanceAt(ctx, n.third, evm), via = "scan"))
        }

        // Synced figures belong to the home wallet only.
        if (address != null) return estimated(ctx, best, reqs, address)

        // Both synced figures share one sync time.
        val at = Prefs.syncAt(ctx)
        Prefs.syncUsdc(ctx)?.let { offer(best, H("USD Coin", "USDC", "Base", CoinLogo.forTicker(ctx, "USDC", "eth"), CoinLogo.networkBadge(ctx, "USDC", "Base"), it, at, via = "web")) }
        // A synced ETH of "" or "0" adds no row. USDC is kept even at zero.
        Prefs.syncEth(ctx)?.takeIf { it.isNotEmpty() && it != "0" }?.let { offer(best, H("Ethereum", "ETH", "Base", "eth", CoinLogo.networkBadge(ctx, "ETH", "Base"), it, at, via = "web")) }
        return estimated(ctx, best, reqs, null)
    }

    private fun offer(best: LinkedHashMap<String, H>, h: H) {
        val cur = best[h.key]
        // A row replaces an existing one only when it is strictly newer. On a tie the earlier row
        // stays, so catalogue reads beat EVM scans, and both beat synced figures of the same age.
        if (cur == null || h.at > cur.at) best[h.key] = h
    }

    /** The receive catalogue as planning assets. */
    private fun catalogue(ctx: Context): List<HoldingsPlan.Asset> =
        try { ReceiveCatalog.entries(ctx) } catch (e: Exception) { emptyList() }
            .map { HoldingsPlan.Asset(it.ticker, it.name, it.network, isNative(it.ticker, it.network)) }

    /** Marks a cached balance stored as an estimate; holds the read time it belongs to. */
    private fun estKey(cacheKey: String) = "bal_est_$cacheKey"

    private fun webKey(cacheKey: String) = "bal_web_$cacheKey"

    /** Moves each cached figure by the wallet's own sends and swaps recorded after it was
     *  read, then orders the rows newest first. */
    private fun estimated(
        ctx: Context,
        best: Map<String, H>,
        reqs: Map<String, Long>,
        address: String?,
    ): List<H> {
        val deltas = BalanceBook.deltas(ctx, address)
        // The sort is stable, so rows of equal age keep their insertion order.
        return best.values.map { h ->
            val moves = deltas[h.key]?.takeIf { it.isNotEmpty() } ?: return@map h
            // Commas and spaces are stripped before parsing. An amount that still won't parse is
            // left as it was, with no estimate.
            val start = h.amount.replace(",", "").replace(" ", "").trim().toBigDecimalOrNull()
                ?: return@map h
            // Call reads measure from when they were requested; other reads from their read time.
            val anchor = (if (h.readVia == "call" || h.legacy) reqs[h.key] else null) ?: (h.at * 1000)
            val result = BalanceEstimate.estimate(start, anchor, moves)
            // With no move after the anchor, the cached figure stands unchanged.
            if (!result.estimated) return@map h
            h.copy(
                amount = shown(result.value),
                via = "estimate",
                estAt = (moves.filter { it.atMs > anchor }.maxOf { it.atMs }) / 1000,
                readVia = if (h.legacy) "legacy" else h.readVia,
            )
        }.sortedByDescending { it.newest }
    }

    // Memoized results live until the current main-thread task ends.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Clears the memo at the front of the main queue, posted once per task. */
    private fun forgetAfterThisTask() {
        // Posts at most one clear per task. Without the flag, every call would queue another
        // clear.
        if (forgetPosted) return; forgetPosted = true
        // Posting at the front of the queue clears the memo before the next queued message runs.
        // Results therefore never outlive the current task.
        mainHandler.postAtFrontOfQueue { memo.clear(); forgetPosted = false }
    }
    private var forgetPosted = false

    /** All holdings of the home wallet. */
    fun all(ctx: Context): List<H> = allFor(ctx, null, null)

    fun allFor(ctx: Context, address: String?, scope: String?): List<H> {
        // Off the main thread nothing is memoized.
        if (Looper.myLooper() != Looper.getMainLooper()) return build(ctx, address, scope)
        // Any change to the session, the hw object's identity or the state generation gives a new
        // key, so a cached list is not reused for another wallet.
        val key = listOf(address, scope, Session.address, Session.index, Session.hidden, Session.isOpen(), Session.seedTag, System.identityHashCode(Session.hw), StateGen.value(ctx))
        forgetAfterThisTask()
        // The clear is scheduled before the lookup, so even the first result of the task is
        // dropped when the task ends.
        return memo.get(key) { build(ctx, address, scope) }
    }

    /** Whether to offer an exact read for an estimated row. */
    fun offerRead(h: H?, byCall: Boolean = false): Boolean =
        h != null && h.via == "estimate" && BalanceEstimate.offerRead(true, if (h.legacy) 0L else h.at * 1000, System.currentTimeMillis(), byCall)

    /** Whether the cached balance read at [at] was stored as an estimate. */
    fun isEstimate(ctx: Context, cacheKey: String, at: Long) =
        at > 0 && Prefs.raw(ctx).getLong(estKey(cacheKey), 0L) == at

    /** Whether the cached balance read at [at] came from a computer. */
    fun isFromComputer(ctx: Context, cacheKey: String, at: Long) =
        at > 0 && Prefs.raw(ctx).getLong(webKey(cacheKey), 0L) == at

    /**
     * The mark holds the read time. Once the balance is read again at another time, isFromComputer
     * turns false with no need to clear it.
     */
    fun markFromComputer(ctx: Context, cacheKey: String, at: Long) {
        Prefs.raw(ctx).edit().putLong(webKey(cacheKey), at).apply()
    }

    /**
     * Scale is capped at 6 and truncated, never rounded; a negative scale becomes 0. So 1.23456789
     * shows as 1.234567 and 2.500 as 2.5. Any zero shows as "0".
     */
    private fun shown(v: BigDecimal) = v.setScale(minOf(6, maxOf(0, v.scale())), RoundingMode.DOWN)
        .stripTrailingZeros().let { if (it.signum() == 0) BigDecimal.ZERO else it }.toPlainString()

    fun ago(at: Long): String {
        if (at <= 0) return "age unknown"
        // A read time in the future counts as 0 seconds, so it shows "just now". For example, 7200
        // s shows "2 h ago".
        val s = (System.currentTimeMillis() / 1000 - at).coerceAtLeast(0)
        return when {
            s < 60 -> "just now"
            s < 3600 -> "${s / 60} min ago"
            s < 86400 -> "${s / 3600} h ago"
            else -> "${s / 86400} d ago"
        }
    }

    /**
     * Tickers not listed fall back to the coin name of their home EVM network, then to the given
     * fallback.
     */
    fun coinName(ticker: String, fallback: String): String = when (ticker.uppercase()) {
        "BTC" -> "Bitcoin"; "ETH" -> "Ethereum"; "USDC" -> "USD Coin"
        "SOL" -> "Solana"; "XRP" -> "XRP"; "ADA" -> "Cardano"
        "BNB" -> "BNB"; "LTC" -> "Litecoin"; "DOGE" -> "Dogecoin"
        "POL" -> "Polygon"; "TRX" -> "Tron"; "AVAX" -> "Avalanche"
        "WMTX" -> "World Mobile"
        else -> EvmChains.homeNetworkOf(ticker)?.let { EvmChains.byName(it)?.coinName } ?: fallback
    }

    /** A fixed list of well-known assets, as found in the catalogue. */
    fun featured(ctx: Context): List<ReceiveCatalog.Entry> {
        val wanted = listOf(
            "BTC|Bitcoin", "ETH|Ethereum", "USDC|Base",
            "SOL|Solana", "XRP|XRP Ledger", "ADA|Cardano", "DOGE|Dogecoin", "LTC|Litecoin", "TRX|Tron", "WMTX|World Mobile Chain",
        )
        val all = try { ReceiveCatalog.entries(ctx) } catch (e: Exception) { return emptyList() }
        // Results follow the order of the wanted list, and entries missing from the catalogue are
        // dropped.
        return wanted.mapNotNull { key -> all.firstOrNull { "${it.ticker.uppercase()}|${it.network}" == key } }
    }

    fun forEntry(ctx: Context, e: ReceiveCatalog.Entry): H? =
        all(ctx).firstOrNull { it.ticker.equals(e.ticker, true) && it.network == e.network }

    /** Name, logo and network badge for one catalogue entry. */
    fun identity(ctx: Context, e: ReceiveCatalog.Entry) =
        Triple(coinName(e.ticker, e.name), CoinLogo.forTicker(ctx, e.ticker, e.logo),
            CoinLogo.networkBadge(ctx, e.ticker, e.network))

    fun formatWei(wei: String): String = try {
        // Wei has 18 decimals, truncated to 6: "1234567890123456789" gives 1.234567. Input that
        // will not parse shows as "0".
        val v = BigDecimal(wei).movePointLeft(18).setScale(6, RoundingMode.DOWN).stripTrailingZeros()
        (if (v.signum() == 0) BigDecimal.ZERO else v).toPlainString()
    } catch (e: Exception) { "0" }

    // ---- freshness ----

    fun stale(at: Long): Boolean = at > 0 && (System.currentTimeMillis() / 1000 - at) > 86400

    // The freshness line keeps one colour whatever its age.
    fun freshColor(@Suppress("UNUSED_PARAMETER") at: Long) = Tok.MUTED

    /** How a figure was read, in words. */
    fun viaWord(via: String): String = when (via) {
        "estimate" -> "estimated after your last send or swap"
        "legacy" -> "estimated after your last send or swap"
        "web" -> "from a computer"
        "call" -> "by call"
        else -> "by scan"
    }

    /** The full explanation of an estimated figure. */
    fun estimateLine(h: H): String = if (h.legacy)
        "Estimated after your sends and swaps since an older read"
    else
        "Estimated from your read ${ago(h.at)} ${viaWord(h.readVia)}, less what you sent since"

    /** Short badge for an estimated figure. */
    fun estimateShort(h: H): String =
        if (h.legacy) "Estimated" else "Estimated \u00b7 read ${ago(h.at)}"

    /** The freshness line under a balance. */
    fun freshText(h: H): String = if (h.via == "estimate") "${estimateLine(h)}. Read your balance (10 cents) for the exact figure."
        else "Last read ${ago(h.at)} ${viaWord(h.via)}"

    /** Whether the ticker is the native coin of the network. */
    fun isNative(ticker: String, network: String): Boolean =
        OTHER_NATIVE.contains("${ticker.uppercase()}|$network") || EVM_NATIVE.any { it.first.equals(ticker, true) && it.second == network }

    /**
     * The order matters. Native is tested first, so ETH on Arbitrum One is a coin. BNB Smart Chain
     * is tested before the EVM fallback, so it says BEP-20, not ERC-20.
     */
    fun kindOf(ticker: String, network: String): String = when {
        isNative(ticker, network) -> "Native coin"
        network == "Solana" -> "Token \u00b7 SPL"
        network == "Tron" -> "Token \u00b7 TRC-20"
        network == "BNB Smart Chain" -> "Token \u00b7 BEP-20"
        EVM_NATIVE.any { it.second == network } -> "Token \u00b7 ERC-20"
        else -> "Token"
    }

    // ---- read on demand ---------------------------------------------------

    /** Featured assets that are not hidden and not yet known, with whether each can be read. */
    fun unread(ctx: Context, known: Set<String>): List<U> {
        val hid = AssetPrefs.hidden(ctx)
        val universe = try { ReceiveCatalog.entries(ctx) } catch (e: Exception) { emptyList() }
        val wanted = featured(ctx).map { "${it.ticker.uppercase()}|${it.network}" }.filter { it !in hid }
        val readable = HoldingsPlan.unread(known, used(ctx), wanted).mapNotNull {
            // A key with no '|' gives an empty network and is dropped.
            val ticker = it.substringBefore('|'); val network = it.substringAfter('|', "")
            if (network.isEmpty()) return@mapNotNull null
            val entry = universe.firstOrNull { c -> c.ticker.equals(ticker, true) && c.network == network }
            // A row is readable if its frame is supported or a chain read code exists for it.
            val readable = entry != null &&
                (BalanceFrame.supported(ctx, entry) ||
                    ChainSyncBook.readCode(ctx, entry.ticker, entry.network) != null)
            val (name, logo, badge) = entry?.let { identity(ctx, it) } ?: Triple(coinName(ticker, ticker), CoinLogo.forTicker(ctx, ticker, ticker.lowercase()), CoinLogo.networkBadge(ctx, ticker, network))
            U(name, entry?.ticker ?: ticker, network, logo, badge, entry, readable, HoldingsPlan.whyNot(ticker, network, readable))
        }
        return readable
    }

    /** Keys of the assets the wallet's own history shows it has sent, swapped into or synced,
     *  newest first. */
    fun used(ctx: Context): List<String> = try {
        val events = History.snapshot(ctx)
        val mine = History.mine(ctx)
        val catalogue = catalogue(ctx)
        buildSet {
            // Walks from the end. buildSet keeps the first insert of a duplicate, so each key
            // keeps its position from the highest index.
            for (i in events.length() - 1 downTo 0) {
                val e = events.optJSONObject(i) ?: continue
                if (!mine(e)) continue
                // An event with no type counts as a send.
                when (e.optString("type", "send")) {
                    "send" -> {
                        // Approvals and revokes move no funds.
                        if (e.optString("swapKind") != "approve" && e.optString("swapKind") != "revoke")
                            HoldingsPlan.sendKey(e.optString("amount"), e.optString("chain"))?.let(::add)
                        // A swap's received side counts too.
                        val outSym = e.optString("outSym")
                        if (outSym.isNotBlank() && e.optString("swapKind") == "swap")
                            // The "1" only carries the symbol into the amount format that sendKey
                            // parses.
                            HoldingsPlan.sendKey("1 $outSym", e.optString("chain"))?.let(::add)
                    }
                    "sync" -> HoldingsPlan.syncKey(e.optString("title"), e.optString("subtitle"), catalogue)?.let(::add)
                }
            }
        }.toList()
    } catch (e: Exception) { emptyList() }
}
