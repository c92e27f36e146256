package network.minutes.hardline.swap

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import network.minutes.hardline.abi.Format
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.crypto.Keccak

/**
 * Turns a quote, a chain and the user's settings into a reviewable [Plan]:
 * the swap intent, the approvals it needs, the preview rows and the notices.
 * It also builds the device check and signs the intent.
 */
object SwapPlanner {

    /** A token reference plus what the preview needs to name it. */
    data class Side(val ref: TokenRef, val symbol: String, val decimals: Int)

    /** The user's adjustable settings. */
    data class Settings(
        val slippageBps: Int? = null,   // null = Auto
        val deadlineMinutes: Int = 20,
        val recipient: ByteArray? = null,
        val unlimitedApproval: Boolean = true,
    )

    enum class Level { INFO, AMBER, RED, BLOCK }
    data class Note(val level: Level, val text: String)

    /** A reviewable swap: its intent, approvals, fee builder, preview rows and notices. */
    class Plan(
        val chain: SwapChains.Chain,
        val intent: SwapIntent,
        val approvals: List<SwapIntent.Approve>,
        val fees: (nonce: Long) -> TxFees,
        val rows: List<Pair<String, String>>,   // label -> value
        val notes: List<Note>,
        val minNet: BigInteger,
        val expectedNet: BigInteger,
        val slippageBps: Int,
        val gasLimit: Long,
    ) {
        /**
         * A single BLOCK note is enough to stop the hold.
         */
        val canHold get() = notes.none { it.level == Level.BLOCK }
        /** Red notices ask for the second confirmation hold. */
        val needsSecondHold get() = notes.any { it.level == Level.RED }
    }

    /** Fee in basis points when no fee entry is available. */
    private const val DEFAULT_FEE_BIPS = 50

    /**
     * What the user compares before approving a swap: the contract called,
     * the value sent and the first four bytes of the calldata. [shortCode] is
     * the first two 4-hex-char chunks of keccak(calldata), uppercase, space
     * separated.
     */
    data class DeviceCheck(
        val contract: String,
        val valueWei: BigInteger,
        val dataStarts: String,
        val shortCode: String,
    )

    fun deviceCheck(intent: SwapIntent): DeviceCheck {
        /**
         * deviceCheck and sign both build through SwapTx.build, so what the user compares matches
         * what gets signed.
         */
        val tx = SwapTx.build(intent)
        /**
         * Hex.enc output carries a two-character prefix, which is skipped here. Only the first 8
         * hex characters survive chunked(4).take(2), so "0xabcd1234…" gives "ABCD 1234".
         */
        val shortCode = Hex.enc(Keccak.k256(tx.data)).substring(2, 18)
            .uppercase(Locale.ROOT).chunked(4).take(2).joinToString(" ")
        return DeviceCheck(
            contract = Hex.enc(tx.to),
            valueWei = tx.value,
            dataStarts = Hex.enc(tx.data.copyOfRange(0, minOf(4, tx.data.size))).substring(2),
            shortCode = shortCode,
        )
    }

    fun plan(
        chain: SwapChains.Chain,
        chainIndex: Int,                      // the token-list version (SwapTokens)
        from: Side,
        to: Side,
        amountIn: BigInteger,
        quote: QuoteReply.Result.Quote,
        quoteAgeSec: Long,                    // seconds since the quote was fetched
        settings: Settings,
        nowSec: Long,
        priorRate: BigDecimal? = null,        // last quoted rate for this pair
        priorAgeMin: Long? = null,
    ): Plan {
        val tiers = SwapFee.current()
        // With no fee entry, the intent carries fee version 1.
        val feeVer = tiers?.feeVer ?: 1
        val notes = mutableListOf<Note>()
        // Wraps need no fee tiers, so they are never blocked by a missing tier entry.
        if (tiers == null && !quote.wrap) notes += Note(
            Level.BLOCK, "Swaps are not switched on yet.")

        // DEFAULT_FEE_BIPS is reached only when tiers is null and this is not a wrap. That plan
        // already carries a BLOCK note, so the default only fills the preview.
        val feeBips = when {
            quote.wrap -> 0
            tiers != null -> tiers.bips
            else -> DEFAULT_FEE_BIPS
        }
        val slippage = settings.slippageBps ?: SwapMath.Slippage.auto(from.symbol, to.symbol)
        SwapMath.Slippage.check(slippage).message?.let {
            // Slippage above 300 bps (3%) turns red, which asks for the second hold.
            notes += Note(if (slippage > 300) Level.RED else Level.AMBER, it)
        }
        SwapMath.Deadline.check(settings.deadlineMinutes)?.let { notes += Note(Level.AMBER, it) }

        // Minimums: gross from the quote, net after the fee.
        val minGross = if (quote.wrap) amountIn else SwapMath.minGross(quote.amountOut, slippage)
        val minNet = if (quote.wrap) amountIn else SwapMath.minNet(minGross, feeBips)
        val expectedNet = if (quote.wrap) amountIn else SwapMath.expectedNet(quote.amountOut, feeBips)

        // Hard stops.
        if (quote.wrap && quote.amountOut != amountIn) {
            // A wrap quote that is not exactly 1:1 stops the plan.
            notes += Note(Level.BLOCK, "This price looks wrong for wrapping. Get a new price.")
        }
        when (SwapMath.impact(quote.impactBps)) {
            SwapMath.Impact.BLOCKED -> notes += Note(Level.BLOCK, "Price impact is too high. Try a smaller amount.")
            SwapMath.Impact.VERY_HIGH -> notes += Note(Level.RED, "Price impact is ${SwapMath.pct(quote.impactBps)}. You would get about ${SwapMath.pct(quote.impactBps)} less than the pool's current price.")
            SwapMath.Impact.HIGH -> notes += Note(Level.AMBER, "High price impact. This pool is small for this amount.")
            SwapMath.Impact.OK -> {}
        }
        // Locale.ROOT keeps symbol matching independent of the device language.
        if (from.symbol.uppercase(Locale.ROOT) in SwapTokens.STABLE_USD && to.symbol.uppercase(Locale.ROOT) in SwapTokens.STABLE_USD &&
            SwapMath.stablePairLooksWrong(amountIn, from.decimals, quote.amountOut, to.decimals)
        ) notes += Note(Level.BLOCK, "This price looks wrong for two stablecoins. Get a new price.")

        val rate = SwapMath.rate(amountIn, from.decimals, quote.amountOut, to.decimals)
        // A prior rate counts only when it is at most 30 minutes old. Drift above 300 bps (3%) is
        // flagged.
        if (priorRate != null && priorAgeMin != null && priorAgeMin <= 30) {
            val drift = SwapMath.driftBps(priorRate, BigDecimal(rate))
            if (drift > 300) notes += Note(Level.AMBER,
                "The price moved ${SwapMath.pct(drift)} since your last price, $priorAgeMin minutes ago.")
        }

        when (SwapMath.age(quoteAgeSec)) {
            SwapMath.Age.EXPIRED -> notes += Note(Level.BLOCK, "This price is more than 5 minutes old. Get a new one before you swap.")
            SwapMath.Age.AGING -> notes += Note(Level.AMBER,
                "This price is ${quoteAgeSec / 60} minutes old. It may have moved. Your minimum still protects you.")
            SwapMath.Age.FRESH -> {}
        }

        if (!quote.balanceOk) {
            notes += Note(Level.AMBER, "You may not have enough ${from.symbol}. Read your balance or lower the amount.")
        }
        // A recipient is checked only when one is set. Any problem found is a hard stop.
        settings.recipient?.let { it ->
            recipientProblem(it, chain, chainIndex, from.ref, to.ref)?.let { notes += Note(Level.BLOCK, it) }
        }

        // 60L makes the product a Long. With the default 20 minutes, the deadline is nowSec +
        // 1200.
        val deadline = nowSec + settings.deadlineMinutes * 60L
        val caps = SwapMath.gasLimit(
            if (quote.wrap) SwapMath.Route.WRAP
            else if (quote.twoHop) SwapMath.Route.TWO_HOP else SwapMath.Route.SINGLE,
            quote.gasK, chain,
        )
        val intent = if (quote.wrap)
            // The flag is true when the source is not the native coin.
            SwapIntent.Wrap(chain, chainIndex, from.ref != TokenRef.Native, amountIn)
        else SwapIntent.Swap(
            chain, chainIndex, from.ref, to.ref, quote.fee1, quote.mid, quote.fee2,
            amountIn, minGross, deadline, feeVer, settings.recipient)

        // Approvals: only when the preloaded allowance falls short.
        val approvals = buildList {
            // Wraps and native-coin sources move no token allowance, so they need no approval.
            if (quote.wrap || from.ref == TokenRef.Native) return@buildList
            if (quote.allowance == QuoteReply.Allowance.ENOUGH) return@buildList
            // The address is lowercased so it matches the lowercase entry in RESET_FIRST.
            val token = Hex.enc(from.ref.pathAddress(chainIndex, chain)).lowercase(Locale.ROOT)
            // Tokens in RESET_FIRST need a zero allowance before a raise on mainnet.
            if (quote.allowance == QuoteReply.Allowance.PARTIAL &&
                chain.chainId == 1L && token in RESET_FIRST
            ) add(SwapIntent.Approve(chain, chainIndex, from.ref, BigInteger.ZERO))
            // When the reset approval was added above, it comes first, so the zero allowance is
            // set before the raise. The amount is null when unlimited approval is on.
            add(SwapIntent.Approve(chain, chainIndex, from.ref,
                if (settings.unlimitedApproval) null else amountIn))
            if (settings.unlimitedApproval) notes += Note(Level.INFO,
                "This lets Uniswap's swap contract (${Format.shortAddress(chain.routerBytes)}) move your ${from.symbol}, only when you sign a swap. It is one time for ${from.symbol} on ${chain.name}. To allow only this amount each time, turn on \"Exact amount only\" in Swap settings, Advanced.")
            else notes += Note(Level.INFO,
                "This lets Uniswap's swap contract (${Format.shortAddress(chain.routerBytes)}) move exactly ${Format.units(amountIn, from.decimals)} ${from.symbol} for this swap. Each later swap of ${from.symbol} needs a new allowance (10 cents).")
        }

        val (base, tip) = SwapChains.gasTier(chain, quote.gasTier)
        // Base, tip and gas cap are fixed at plan time, and only the nonce is supplied later, at
        // signing.
        val fees = { nonce: Long -> TxFees(nonce, base, tip, caps) }
        val maxFeeWei = SwapMath.maxNetworkFeeWei(caps, base)

        val rows = buildList {
            add("You pay" to "${Format.units(amountIn, from.decimals)} ${from.symbol}")
            add("You get at least" to "${Format.units(minNet, to.decimals)} ${to.symbol}")
            if (!quote.wrap) {
                add("Rate" to "1 ${from.symbol} = ${groupRate(rate)} ${to.symbol}")
                add("Price impact" to SwapMath.pct(quote.impactBps))
            }
            add("Network fee" to "up to ${upTo(maxFeeWei)} ${chain.nativeSymbol}")
            if (!quote.wrap) {
                add("Fee" to "${SwapMath.pct(feeBips)} · ${Format.units(
                    SwapMath.expectedFee(quote.amountOut, feeBips), to.decimals, 8)} ${to.symbol}")
                add("Pool fee" to "${poolFee(quote)} (paid to Uniswap liquidity providers)")
                // "(Auto)" is shown only when the user left slippage unset.
                add("Price protection" to "${SwapMath.pct(slippage)}${if (settings.slippageBps == null) " (Auto)" else ""}")
            }
            add("Price" to SwapMath.ageText(quoteAgeSec))
        }

        return Plan(chain, intent, approvals, fees, rows, notes, minNet, expectedNet, slippage, caps)
    }

    /** The showable tier string: "0.01%", or "0.01% + 0.05%" for a two-hop. */
    internal fun poolFee(q: QuoteReply.Result.Quote): String =
        listOfNotNull(q.fee1, q.fee2).joinToString(" + ") { SwapMath.pct(it / 100) }

    /** Groups the whole part of a rate and keeps its decimals as they are. */
    private fun groupRate(s: String): String {
        val dot = s.indexOf('.')
        val whole = if (dot < 0) s else s.substring(0, dot)
        return Format.units(BigInteger(whole), null) + if (dot < 0) "" else s.substring(dot)
    }

    /** Tokens whose mainnet allowance must be reset to zero before a raise. */
    private val RESET_FIRST = setOf("0xdac17f958d2ee523a2206206994597c13d831ec7")

    /** The "you would send tokens somewhere unusable" warnings (hard stop). */
    fun recipientProblem(
        r: ByteArray,
        chain: SwapChains.Chain,
        idx: Int,
        tin: TokenRef,
        tout: TokenRef,
    ): String? {
        // An all-zero recipient is treated as the zero address.
        if (r.all { it == 0.toByte() }) return "That's the zero address. Anything sent there is lost."
        if (r.contentEquals(chain.routerBytes)) return "That's the Uniswap router. Tokens sent there are lost."
        if (r.contentEquals(chain.wrappedBytes)) return "That's the ${chain.nativeSymbol} wrapping contract. Tokens sent there are lost."
        // The native coin has no token contract to compare against, so it is skipped.
        if (tin != TokenRef.Native && r.contentEquals(tin.pathAddress(idx, chain)))
            return "That's a token contract. Tokens sent there are lost."
        if (tout != TokenRef.Native && r.contentEquals(tout.pathAddress(idx, chain)))
            return "That's a token contract. Tokens sent there are lost."
        return null
    }

    /**
     * Signs the intent and returns it in two framings: the compact payload
     * and the full typed transaction, each with its frame and the hash.
     */
    fun sign(intent: SwapIntent, fees: TxFees, priv: BigInteger): CompactSwap.Framed {
        val c = SwapTx.build(intent)
        val sig = Eip1559.signedFull(
            intent.chain.chainId, fees.nonce, fees.maxPrioWei, fees.maxFeeWei,
            fees.gasLimit, c.to, c.value, c.data, priv)
        // The hash covers the raw signed bytes, so it is the hash of the typed transaction itself.
        val hash = Keccak.k256(sig.raw)
        val comp = CompactSwap.payload(intent, fees, sig.yParity, sig.r, sig.s, hash)
        // The compact payload must rebuild exactly the signed transaction.
        check(CompactSwap.rebuild(comp, intent.chain).contentEquals(sig.raw)) {
            "compact rebuild differs from the signed transaction"
        }
        return CompactSwap.Framed(
            payload = comp,
            compactFrame = CompactSwap.frame(7, intent.chain.code, comp),
            raw = sig.raw,
            rawFrame = CompactSwap.frame(0, intent.chain.code, sig.raw),
            txid = Hex.enc(hash),
        )
    }

    /** Round a wei amount UP to 2 significant digits for the network fee line. */
    fun upTo(wei: BigInteger): String {
        // This assumes 18 decimals for the native coin. For example, 1234567890000000 wei is
        // 0.00123456789 and rounds up to "0.0013". toPlainString avoids exponent form, and zero
        // gives "0".
        val v = BigDecimal(wei).movePointLeft(18)
        return v.round(MathContext(2, RoundingMode.UP))
            .stripTrailingZeros().toPlainString()
    }
}
