package network.minutes.hardline.hlp

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.crypto.Eip1559
import network.minutes.hardline.crypto.Erc20
import network.minutes.hardline.crypto.MidnightNative
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session
import network.minutes.hardline.ui.hw.AcctHw

/**
 * A thing the keypad can SEND. Either live right now or an advertised SOON entry: present
 * on the grid as a "coming" tile (chain code "00") so you can see what's next. As each
 * chain goes live its soon entry becomes a real send.
 *
 * [chainCode] is the HLP chain code carried in the frame:
 *   01 BTC, 02 ETH, 03 Base, 04 Arbitrum, 05 Optimism, 06 Polygon, 07 BSC,
 *   08 Avalanche, 10 Solana (see EvmChains for the other EVM codes).
 */
data class SendItem(
    val symbol: String, val name: String, val network: String,
    val chainId: Long, val kind: SendKind, val contract: String?,
    val decimals: Int, val logo: String, val chainCode: String,
    val syncNeed: SyncNeed = SyncNeed.NONE,   // what sync this send needs
) {
    val live get() = kind != SendKind.SOON

    data class Built(val frame: String, val txid: String?)

    /** A signed offline frame, plus the EVM txid (null for the compact USDC frame). */
    fun build(ctx: Context, to: String, amount: BigDecimal, nonce: Int, overrideNonce: Long? = null): Built {
        check(live) { "$symbol send is not live on the device yet" }
        check(kind == SendKind.NATIVE || kind == SendKind.ERC20 || kind == SendKind.USDC_COMPACT) {
            "$symbol sends are built via their own send flow, not buildFrame"
        }
        val from = Hlp.hex(Session.address!!)
        if (kind == SendKind.USDC_COMPACT) {
            // EIP-3009 authorization, valid for 24 hours.
            val value = Erc20.scaleAmount(amount, 6).let {
                // toLong() would silently wrap above 2^63-1, so anything wider is rejected. Six
                // decimals are fixed here, not [decimals]: 12.5 becomes 12500000.
                if (it.bitLength() > 63) throw ArithmeticException("amount out of range"); it.toLong()
            }
            // Unix seconds plus 86400, so the authorization expires 24 hours after it is built.
            // For example, 1700000000 gives 1700086400.
            val validBefore = java.util.Date().time / 1000 + 86400
            val fields = Hlp.compact3009(Session.priv(), from, Hlp.hex(to), value, validBefore, nonce)
            // Frame type 1 carries an authorization rather than a signed transaction, so there is
            // no EVM txid to return.
            return Built("*${Hlp.frame(1, chainCode, fields)}#", null)
        }
        val maxFee = Prefs.evmMaxFee(ctx, chainId, Session.address!!)
            ?: throw NeedsSyncException(needsSyncMessage())
        val maxPrio = Prefs.evmMaxPriority(ctx, chainId, Session.address!!)
            ?: throw NeedsSyncException(needsSyncMessage())
        // The stored nonce, or an override (e.g. to replace a stuck tx with the same nonce).
        val n = overrideNonce ?: Prefs.raw(ctx).getLong(nonceKey()!!, 0L)
        val gas = gasLimit()
        /**
         * ERC-20 goes to the token contract with zero value and transfer calldata. Native goes
         * straight to the recipient with the amount in 18-decimal wei, so 0.5 becomes
         * 500000000000000000.
         */
        val (dest, value, data) = if (kind == SendKind.ERC20) Triple(
            Hlp.hex(contract!!), BigInteger.ZERO,
            Erc20.transferCalldata(Hlp.hex(to), Erc20.scaleAmount(amount, decimals))
        ) else Triple(Hlp.hex(to), Erc20.scaleAmount(amount, 18), ByteArray(0))

        /**
         * Priority fee comes before max fee in this argument order. Swapping them signs a
         * different transaction.
         */
        val signed = Eip1559.signedFull(chainId, n, BigInteger(maxPrio), BigInteger(maxFee), gas, dest, value, data, Session.priv())
        /**
         * The txid is hashed from the full signed transaction even when a compact frame is sent
         * below, so both frame types report the same txid.
         */
        val txid = Hlp.evmTxid(signed.raw)

        // TRP V2: an opted-in ERC-20 transfer goes as a compact frame; everything else
        // sends the full signed EIP-1559 tx.
        if (kind == SendKind.ERC20 && Prefs.trp2Compact(ctx)) {
            // The compact fields must repeat exactly the nonce, fees, gas and destination that
            // were signed, or yParity/r/s no longer match them.
            val fields = Hlp.compactErc20(dest, Hlp.hex(to), Erc20.scaleAmount(amount, decimals),
                n, BigInteger(maxFee), BigInteger(maxPrio), gas, signed.yParity, signed.r, signed.s)
            return Built("*${Hlp.frame(2, chainCode, fields)}#", txid)
        }
        /**
         * Frame type 0 carries the raw signed EIP-1559 bytes unchanged.
         */
        return Built("*${Hlp.frame(0, chainCode, signed.raw)}#", txid)
    }

    /** The frame only, without the txid. */
    fun buildFrame(ctx: Context, to: String, amount: BigDecimal, nonce: Int): String =
        build(ctx, to, amount, nonce).frame

    /** Hardware-wallet leg, step 1: EVM sends only. Builds the UNSIGNED EIP-1559 transaction
     *  from the synced fees and nonce, staged for the device to sign. The gas limit is the
     *  same value [gasLimit] gives the hot-key path. */
    fun buildUnsigned(ctx: Context, to: String, amount: BigDecimal, overrideNonce: Long? = null): HwEvm {
        // The compact USDC authorization has no hardware path. Only plain EVM transactions are
        // staged here.
        check(kind == SendKind.NATIVE || kind == SendKind.ERC20) { "$symbol is not sent through the EVM builder" }
        val maxFee = Prefs.evmMaxFee(ctx, chainId, Session.address!!)
            ?: throw NeedsSyncException(needsSyncMessage())
        val maxPrio = Prefs.evmMaxPriority(ctx, chainId, Session.address!!)
            ?: throw NeedsSyncException(needsSyncMessage())
        val n = overrideNonce ?: Prefs.raw(ctx).getLong(nonceKey()!!, 0L)
        val isToken = kind == SendKind.ERC20
        // Scaling, destination, value and calldata repeat [build] exactly, so both paths produce
        // the same transaction for the same input.
        val tokenAmt = if (isToken) Erc20.scaleAmount(amount, decimals) else null
        val toAddr = if (isToken) Hlp.hex(contract!!) else Hlp.hex(to)
        val value = if (isToken) BigInteger.ZERO else Erc20.scaleAmount(amount, 18)
        val data = if (isToken) Erc20.transferCalldata(Hlp.hex(to), tokenAmt!!) else ByteArray(0)
        val gas = gasLimit()
        val unsigned = Eip1559.unsigned(chainId, n, BigInteger(maxPrio), BigInteger(maxFee), gas, toAddr, value, data)
        // toAddr is the contract for tokens, so the real recipient is kept separately for the
        // compact frame.
        return HwEvm(unsigned, n, BigInteger(maxFee), BigInteger(maxPrio), gas, toAddr, value, data, Hlp.hex(to), tokenAmt, isToken, decimals, symbol, contract)
    }

    /** Step 2: join the device's signature to the staged [h] into a frame, the same way
     *  the hot path builds it. */
    fun finishHardware(ctx: Context, h: HwEvm, yParity: Int, r: BigInteger, s: BigInteger): Built {
        val signed = Eip1559.assemble(h.unsigned, yParity, r, s, Hlp.hex(Session.address!!))
        val txid = Hlp.evmTxid(signed.raw)
        // Mirror the hot-key TRP V2 path: when the terminal has opted in AND this is a token
        // send, hand back the compact V2 frame instead of the full V1.
        if (h.erc20 && Prefs.trp2Compact(ctx)) {
            // tokenAmount is non-null whenever erc20 is true, because [buildUnsigned] sets both
            // from the same isToken test.
            val fields = Hlp.compactErc20(h.toAddr, h.recipient, h.tokenAmount!!, h.nonce,
                h.maxFeeWei, h.maxPrioWei, h.gas, signed.yParity, signed.r, signed.s)
            return Built("*${Hlp.frame(2, chainCode, fields)}#", txid)
        }
        return Built("*${Hlp.frame(0, chainCode, signed.raw)}#", txid)
    }

    /** Hardware-path staging (see [buildUnsigned]/[finishHardware]): the fees + nonce +
     *  destination for one pending EVM send, held across the signing round-trip. */
    class HwEvm(
        val unsigned: Eip1559.Unsigned,
        val nonce: Long,
        val maxFeeWei: BigInteger,
        val maxPrioWei: BigInteger,
        val gas: Long,
        val toAddr: ByteArray,          // token CONTRACT for ERC-20, recipient for native
        val valueWei: BigInteger,
        val data: ByteArray,            // ERC-20 transfer calldata, empty for native
        val recipient: ByteArray,       // the ACTUAL recipient, for compactErc20
        val tokenAmount: BigInteger?,   // scaled units, null for native
        val erc20: Boolean,
        val decimals: Int,
        val symbol: String,
        val contract: String?,
    )

    /** This chain's gas limit for this kind of send. */
    fun gasLimit(): Long = EvmChains.gasFor(chainId, kind == SendKind.ERC20)

    /** The prompt shown when this network's fees have not been synced yet. */
    fun needsSyncMessage(): String =
        "Sync $network first: on a computer open walletsync.example/sync, choose $network, enter " +
        "your address, and scan the code here. Then dial again."

    /**
     * The key is per chain and per lowercased address, so checksummed and lowercase forms of one
     * address share a single nonce counter. Other kinds have no EVM nonce.
     */
    fun nonceKey() =
        if (kind == SendKind.NATIVE || kind == SendKind.ERC20)
            "nonce_${chainId}_${(Session.address ?: "").lowercase()}" else null

    /**
     * The chainId set filtered below must list every hand-written NATIVE entry. A missing id would
     * put a second native tile for that chain on the grid.
     */
    companion object {
        /** Native holding per EVM network + WMTX. */
        private val NATIVE = listOf(
            SendItem("ETH",  "Ethereum", "Ethereum",        1L,     SendKind.NATIVE, null, 18, "eth",     "02", SyncNeed.SEED_ONCE),
            SendItem("ETH",  "Ethereum", "Base",            8453L,  SendKind.NATIVE, null, 18, "eth",     "03", SyncNeed.SEED_ONCE),
            SendItem("ETH",  "Ethereum", "Arbitrum One",    42161L, SendKind.NATIVE, null, 18, "eth",     "04", SyncNeed.SEED_ONCE),
            SendItem("ETH",  "Ethereum", "Optimism",        10L,    SendKind.NATIVE, null, 18, "eth",     "05", SyncNeed.SEED_ONCE),
            SendItem("POL",  "Polygon",  "Polygon",         137L,   SendKind.NATIVE, null, 18, "polygon", "06", SyncNeed.SEED_ONCE),
            SendItem("BNB",  "BNB",      "BNB Smart Chain", 56L,    SendKind.NATIVE, null, 18, "bnb",     "07", SyncNeed.SEED_ONCE),
            SendItem("AVAX", "Avalanche","Avalanche C-Chain",43114L, SendKind.NATIVE, null, 18, "avax",    "08", SyncNeed.SEED_ONCE),
            SendItem("WMTX", "World Mobile","World Mobile Chain",869L,SendKind.NATIVE, null, 18, "wmtx",   "24", SyncNeed.SEED_ONCE),
        ) + EvmChains.ALL
            .filter { it.chainId !in setOf(1L, 8453L, 42161L, 10L, 137L, 56L, 43114L, 869L) }
            .map { SendItem(it.symbol, it.coinName, it.name, it.chainId, SendKind.NATIVE,
                null, 18, it.logo, it.code, SyncNeed.SEED_ONCE) }   // the remaining EVM networks, native

        // Non-EVM chains.
        private val BTC  = SendItem("BTC",  "Bitcoin",  "Bitcoin",      0L, SendKind.BTC_UTXO,    null, 8, "btc",  "01", SyncNeed.EVERY_SEND)
        private val ADA  = SendItem("ADA",  "Cardano",  "Cardano",      0L, SendKind.ADA_UTXO,   null, 6, "ada",  "16", SyncNeed.EVERY_SEND)
        private val LTC  = SendItem("LTC",  "Litecoin", "Litecoin",     0L, SendKind.LTC_UTXO,   null, 8, "ltc",  "13", SyncNeed.EVERY_SEND)
        private val DOGE = SendItem("DOGE", "Dogecoin", "Dogecoin",     0L, SendKind.DOGE_UTXO,  null, 8, "doge", "14", SyncNeed.EVERY_SEND)
        private val SOL      = SendItem("SOL",  "Solana",      "Solana", 0L, SendKind.SOL_NATIVE, null, 9, "sol", "10", SyncNeed.EVERY_SEND)
        /**
         * This shares chain code "10" with SOL. Only [kind] tells the two apart.
         */
        private val SOL_USDC = SendItem("USDC", "USD Coin",    "Solana", 0L, SendKind.SOL_USDC,   null, 6, "usdc", "10", SyncNeed.EVERY_SEND)
        private val XRP      = SendItem("XRP",  "XRP",         "XRP Ledger", 0L, SendKind.XRP_NATIVE, null, 6, "xrp", "12", SyncNeed.EVERY_SEND)
        private val TRX      = SendItem("TRX",  "Tron",        "Tron",   0L, SendKind.TRX_NATIVE, null, 6, "trx", "11", SyncNeed.EVERY_SEND)
        /**
         * This shares chain code "11" with TRX, and it is added only under capability bit 0x100.
         */
        private val TRX_USDT = SendItem("USDT", "Tether USD",  "Tron",   0L, SendKind.TRX_USDT,   null, 6, "usdt", "11", SyncNeed.EVERY_SEND)
        /**
         * Placeholders use chainId 0, decimals 0 and chain code "00", and [live] is false for
         * them, so [build] refuses them.
         */
        private fun soon(s: String, name: String, net: String, logo: String, need: SyncNeed) =
            SendItem(s, name, net, 0L, SendKind.SOON, null, 0, logo, "00", need)
        private val SOON = listOf(
            soon("ATOM", "Cosmos", "Cosmos Hub", "atom", SyncNeed.SEED_ONCE),
            soon("XLM",  "Stellar","Stellar",    "xlm",  SyncNeed.SEED_ONCE),
            soon("XTZ",  "Tezos",  "Tezos",      "xtz",  SyncNeed.EVERY_SEND),
            soon("NEAR", "NEAR",   "NEAR",       "near", SyncNeed.EVERY_SEND),
            soon("TON",  "TON",    "The Open Network","ton", SyncNeed.SEED_ONCE))

        // Account-model lane: these tiles replace the SOON placeholders only when the
        // terminal's capability bit 0x100 is set (see [acctLive]).
        private fun acct(s: String, name: String, net: String, logo: String, code: String) = SendItem(
            s, name, net, 0L, SendKind.ACCT, null, AcctChains.Chain.ofCode(code)!!.decimals, logo, code,
            SyncNeed.EVERY_SEND)
        /**
         * Symbols and logos must match the SOON list one for one, because one list replaces the
         * other as a whole. An unknown code makes ofCode(...)!! throw when the companion is
         * initialised.
         */
        private val ACCT_LIVE = listOf(
            acct("ATOM", "Cosmos", "Cosmos Hub", "atom", AcctChains.Chain.ATOM.code),
            acct("XLM",  "Stellar","Stellar",    "xlm",  AcctChains.Chain.XLM.code),
            acct("XTZ",  "Tezos",  "Tezos",      "xtz",  AcctChains.Chain.XTZ.code),
            acct("NEAR", "NEAR",   "NEAR",       "near", AcctChains.Chain.NEAR.code),
            acct("TON",  "TON",    "The Open Network","ton", AcctChains.Chain.TON.code))

        /** Whether the account-model lane is on for this terminal (see [acct]). */
        fun acctLive(ctx: Context) = Prefs.gridCaps(ctx) and GridCaps.ACCT_CHAINS_V1 != 0

        /**
         * BCH and BCH_SOON share symbol and logo, so the tile stays in place when the capability
         * bit flips.
         */
        private val BCH = SendItem("BCH", "Bitcoin Cash", "Bitcoin Cash", 0L, SendKind.BCH_UTXO,
            null, 8, "bch", "15", SyncNeed.EVERY_SEND)
        private val BCH_SOON = soon("BCH", "Bitcoin Cash", "Bitcoin Cash", "bch", SyncNeed.EVERY_SEND)
        /** Whether Bitcoin Cash is enabled on this terminal. True only when the terminal
         *  was switched in through the dialer's capability mask — nothing else. */
        fun bchLive(ctx: Context) = Prefs.gridCaps(ctx) and GridCaps.BCH_V1 != 0

        /**
         * Nano amounts use 30 decimal places.
         */
        private val XNO = SendItem("XNO", "Nano", "Nano", 0L, SendKind.NANO,
            null, 30, "xno", "52", SyncNeed.EVERY_SEND)
        private val XNO_SOON = soon("XNO", "Nano", "Nano", "xno", SyncNeed.EVERY_SEND)
        /** Whether Nano is enabled on this terminal's capability mask. */
        fun nanoLive(ctx: Context) = Prefs.gridCaps(ctx) and GridCaps.NANO_V1 != 0

        /**
         * Live only when both the 0x2000 bit and MidnightNative.available hold. Either one alone
         * leaves the SOON tile.
         */
        private val NIGHT = SendItem("NIGHT", "Night", "Midnight", 0L, SendKind.MIDNIGHT,
            null, 6, "night", "53", SyncNeed.EVERY_SEND)
        private val NIGHT_SOON = soon("NIGHT", "Night", "Midnight", "night", SyncNeed.EVERY_SEND)
        /** Whether Midnight is enabled on this terminal and its native support is available. */
        fun midnightLive(ctx: Context) =
            Prefs.gridCaps(ctx) and GridCaps.MIDNIGHT_V1 != 0 && MidnightNative.getAvailable()


        /** The usual landing tile — USDC on Base, or else the first tile of the grid.
         *  The caller must check liveness before offering the "call" verb. */
        fun default(ctx: Context): SendItem {
            // The tile comes from the filtered, sorted grid, so USDC on Base appears only if the
            // registry holds it and the hardware filter keeps it. first() throws if the filtered
            // grid is empty.
            val all = list(ctx)
            return all.firstOrNull { it.symbol == "USDC" && it.network == "Base" }
                ?: all.first()
        }

        /** Everything on the grid: native holdings, the non-EVM units, registry and custom
         *  ERC-20s, and the lanes switched on for this terminal (SOON entries otherwise),
         *  filtered for a hardware key and ordered by market rank. */
        fun list(ctx: Context): List<SendItem> = buildList {
            // Insertion order matters, because sortedBy is stable: items with equal MarketRank,
            // such as the ETH tiles, keep the order they are added here.
            addAll(NATIVE)
            add(BTC); add(ADA); add(LTC); add(DOGE); add(SOL); add(XRP); add(TRX)
            for (a in TokenRegistry.all)
                // code() throws for a chainId it cannot map, so one unsupported registry or custom
                // token makes the whole list() call fail.
                add(SendItem(a.symbol, a.name, net(a.chainId), a.chainId, SendKind.ERC20,
                    a.contract, a.decimals, a.logo, code(a.chainId), SyncNeed.SEED_ONCE))
            add(SOL_USDC)
            // Tron USDT only when capability bit 0x100 is set.
            if (Prefs.gridCaps(ctx) and GridCaps.ACCT_CHAINS_V1 != 0) add(TRX_USDT)
            for (t in CustomTokens.list(ctx))   // your own ERC-20s
                add(SendItem(t.symbol, t.name, net(t.chainId), t.chainId, SendKind.ERC20,
                    t.contract, t.decimals, t.symbol.lowercase(), code(t.chainId), SyncNeed.SEED_ONCE))
            if (acctLive(ctx)) addAll(ACCT_LIVE) else addAll(SOON)   // five account-model tiles, or the placeholders
            add(if (bchLive(ctx)) BCH else BCH_SOON)   // one tile, flipped by the dialer capability mask
            add(if (nanoLive(ctx)) XNO else XNO_SOON)   // same switch model
            add(if (midnightLive(ctx)) NIGHT else NIGHT_SOON)
        }
            .filter { sendableOnHardware(it) }   // flavor rule: hardware hides what the device cannot sign
            .sortedBy { MarketRank.of(it.symbol) }

        /** Flavor rule: a grid item only exists on hardware terminals when the REGISTERED
         *  device can sign it — verbs must not exist where they can't act. Hot keys keep the
         *  full grid. */
        fun sendableOnHardware(it: SendItem): Boolean {
            // Without a registered hardware key every item passes.
            val hw = Session.hw ?: return true
            return when (it.kind) {
                SendKind.NATIVE, SendKind.ERC20 -> hw.has(HwChain.EVM)
                SendKind.BTC_UTXO -> hw.canSign(HwChain.BTC)
                SendKind.LTC_UTXO -> hw.canSign(HwChain.LTC)
                SendKind.DOGE_UTXO -> hw.canSign(HwChain.DOGE)
                SendKind.SOL_NATIVE, SendKind.SOL_USDC -> hw.canSign(HwChain.SOL)
                SendKind.XRP_NATIVE -> hw.canSign(HwChain.XRP)
                SendKind.TRX_NATIVE -> hw.canSign(HwChain.TRX)
                SendKind.TRX_USDT -> false   // never on hardware
                SendKind.ADA_UTXO -> hw.canSign(HwChain.ADA)
                // An account-model tile is sendable only if its chain code resolves and AcctHw can
                // sign that chain.
                SendKind.ACCT -> AcctChains.Chain.ofCode(it.chainCode)?.let { chain ->
                    AcctHw.canSign(chain)
                } ?: false   // unknown lane: never sendable on hardware
                SendKind.BCH_UTXO -> hw.canSign(HwChain.BCH)
                // Nano: never sendable on hardware.
                SendKind.NANO -> false
                else -> false   // SOON entries are not sendable
            }
        }

        /**
         * These codes must agree with the hand-written NATIVE entries, so a token and its chain's
         * native tile carry the same frame code.
         */
        private fun code(chainId: Long) = when (chainId) {
            1L -> "02"; 8453L -> "03"; 42161L -> "04"; 10L -> "05"
            137L -> "06"; 56L -> "07"; 43114L -> "08"
            59144L -> "26"; 81457L -> "27"; 100L -> "25"
            869L -> "24"   // World Mobile Chain
            else -> EvmChains.codeFor(chainId)   // fail LOUD on an unknown chain
                ?: throw IllegalArgumentException("unsupported EVM chainId $chainId: no HLP chain code")
        }

        /**
         * Unlike code(), an unknown chain does not throw here. It falls back to the generic label
         * "EVM".
         */
        private fun net(chainId: Long): String = when (chainId) {
            1L -> "Ethereum"; 8453L -> "Base"; 42161L -> "Arbitrum One"; 10L -> "Optimism"
            137L -> "Polygon"; 56L -> "BNB Smart Chain"; 43114L -> "Avalanche"; 59144L -> "Linea"; 81457L -> "Blast"; 100L -> "Gnosis"; 869L -> "World Mobile Chain"
            else -> EvmChains.byId(chainId)?.name ?: "EVM"
        }
    }
}
