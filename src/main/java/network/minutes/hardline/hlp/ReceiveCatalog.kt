package network.minutes.hardline.hlp

import android.content.Context

import java.security.MessageDigest

import network.minutes.hardline.R
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xrp
import network.minutes.hardline.hw.HwChain
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.store.Session
import network.minutes.hardline.store.Vault

import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * Every asset the wallet can receive. Each entry carries its own address resolver, so derivation
 * runs only when an entry's address is asked for.
 */
object ReceiveCatalog {

    /** [addr] resolves the receive address on demand. */
    data class Entry(val name: String, val ticker: String, val network: String, val logo: String, val addr: (Context) -> String)

    private fun idx() = Session.index
    /**
     * Throws when no seed is loaded. Callers reach this only inside address resolvers, so building
     * the list never needs a seed.
     */
    private fun seed() = Session.seed!!
    private fun evm() = Session.address!!

    /** The address for [ticker] from the connected hardware wallet ("-" if it gives none),
     *  or null when no hardware wallet is connected. */
    private fun hwAddress(ticker: String): String? {
        val hw = Session.hw ?: return null
        // A connected device that gives no address yields "-", so the caller's software derivation
        // is skipped rather than used as a fallback.
        return hw.address(HwChain.ofTicker(ticker), idx()) ?: "-"
    }

    /**
     * Fixed names match the hard-wired network labels, so a registry token on chain 8453 gets
     * "Base" and collides with the built-in USDC on Base.
     */
    private fun net(chainId: Long) = when (chainId) {
        1L -> "Ethereum"; 8453L -> "Base"; 42161L -> "Arbitrum One"; 10L -> "Optimism"; 137L -> "Polygon"
        56L -> "BNB Smart Chain"; 43114L -> "Avalanche"; 59144L -> "Linea"; 81457L -> "Blast"
        100L -> "Gnosis"; 869L -> "World Mobile Chain"
        else -> EvmChains.byId(chainId)?.name ?: "EVM"
    }

    /** Hard-wired assets, every EVM chain, every registry token and every custom token, each labelled with
     *  its network; duplicates by ticker and network are dropped and the result is sorted by market rank. */
    fun entries(ctx: Context): List<Entry> {
        // Order matters: distinctBy keeps the first entry per uppercased ticker and exact network.
        // These hard-wired entries therefore win over the same asset from EvmChains, the registry
        // or custom tokens.
        val native = listOf(
            Entry("Bitcoin", "BTC", "Bitcoin", "btc") { hwAddress("BTC") ?: Btc.bitcoin(seed(), idx()) },
            Entry("Ethereum", "ETH", "Ethereum", "eth") { evm() },
            Entry("USD Coin", "USDC", "Base", "usdc") { evm() },
            Entry("Solana", "SOL", "Solana", "sol") { hwAddress("SOL") ?: Sol.address(seed(), idx()) },
            Entry("USD Coin", "USDC", "Solana", "usdc") { hwAddress("SOL") ?: Sol.address(seed(), idx()) },
            Entry("XRP", "XRP", "XRP Ledger", "xrp") { hwAddress("XRP") ?: Xrp.address(seed(), idx()) },
            Entry("Cardano", "ADA", "Cardano", "ada") { hwAddress("ADA") ?: cardano(it) },
            Entry("Dogecoin", "DOGE", "Dogecoin", "doge") { hwAddress("DOGE") ?: doge() },
            Entry("Litecoin", "LTC", "Litecoin", "ltc") { hwAddress("LTC") ?: Btc.litecoin(seed(), idx()) },
            Entry("Tron", "TRX", "Tron", "trx") { hwAddress("TRX") ?: Trx.address(seed(), idx()) },
            Entry("Cosmos", "ATOM", "Cosmos Hub", "atom") { AcctChains.address(AcctChains.Chain.ATOM, seed(), idx()) },
            Entry("Stellar", "XLM", "Stellar", "xlm") { hwAddress("XLM") ?: AcctChains.address(AcctChains.Chain.XLM, seed(), idx()) },
            Entry("Tezos", "XTZ", "Tezos", "xtz") { hwAddress("XTZ") ?: AcctChains.address(AcctChains.Chain.XTZ, seed(), idx()) },
            Entry("NEAR", "NEAR", "NEAR", "near") { AcctChains.address(AcctChains.Chain.NEAR, seed(), idx()) },
            Entry("TON", "TON", "The Open Network", "ton") { AcctChains.address(AcctChains.Chain.TON, seed(), idx()) },
            Entry("Bitcoin Cash", "BCH", "Bitcoin Cash", "bch") { hwAddress("BCH") ?: Bch.address(seed(), idx()) },
            Entry("Nano", "XNO", "Nano", "xno") { Nano.address(seed(), idx()) },
            Entry("Night", "NIGHT", "Midnight", "night") { Midnight.address(seed(), idx()) },
            Entry("World Mobile", "WMTX", "World Mobile Chain", "wmtx") { evm() },
            newEvmEntry("Base", "ETH", "base"),
            newEvmEntry("Arbitrum One", "ETH", "arbitrum"),
            newEvmEntry("Optimism", "ETH", "optimism"),
            newEvmEntry("Polygon", "POL", "polygon"),
            newEvmEntry("BNB Smart Chain", "BNB", "bnb"),
            newEvmEntry("Avalanche", "AVAX", "avax"),
            newEvmEntry("Linea", "ETH", "linea"),
            newEvmEntry("Blast", "ETH", "blast"),
            newEvmEntry("Scroll", "ETH", "scroll"),
            newEvmEntry("zkSync Era", "ETH", "zksync"),
            newEvmEntry("Polygon zkEVM", "ETH", "polygon"),
            newEvmEntry("Gnosis", "xDAI", "gnosis"),
            newEvmEntry("Mantle", "MNT", "mantle"),
            newEvmEntry("Celo", "CELO", "celo"),
            newEvmEntry("Cronos", "CRO", "cronos"),
            newEvmEntry("Moonbeam", "GLMR", "moonbeam"),
            newEvmEntry("Metis", "METIS", "metis"),
            newEvmEntry("Aurora", "ETH", "aurora"),
            newEvmEntry("Fantom", "FTM", "fantom"),
            newEvmEntry("Fuse", "FUSE", "fuse"),
            newEvmEntry("Kava", "KAVA", "kava"),
            newEvmEntry("Harmony", "ONE", "harmony"),
            newEvmEntry("Zora", "ETH", "zora"),
            newEvmEntry("Mode", "ETH", "mode"),
            newEvmEntry("Manta Pacific", "ETH", "manta"),
            newEvmEntry("opBNB", "BNB", "bnb")
        )
        // With a hardware wallet connected, keep only entries whose chain it has and gives an address for.
        return ((native + (EvmChains.ALL.map { newEvmEntry(it.name, it.symbol, it.logo) })).filter { e ->
            val hw = Session.hw ?: return@filter true
            // Any entry on the Solana network, USDC included, is checked against the device's SOL
            // chain rather than its own ticker.
            val chain = hwChainOf(e) ?: return@filter false
            // Entries are dropped when the device lacks the chain or returns no address for it.
            // This differs from hwAddress, which shows "-" in that case.
            hw.has(chain) && hw.address(chain, idx()) != null
        } + TokenRegistry.all.map {
            // Registry and custom tokens are added after the hardware filter, so they stay listed
            // with a device connected and always resolve to the EVM address.
            Entry(
                it.name,
                it.symbol,
                net(it.chainId),
                it.logo
            ) { evm() }
        } + CustomTokens.list(ctx).map { Entry(it.name, it.symbol, net(it.chainId), it.symbol.lowercase()) { evm() } }).distinctBy { it.ticker.uppercase() + "|" + it.network }
            .sortedBy { MarketRank.of(it.ticker) }
    }

    /** The hardware-wallet chain for an entry; entries on the Solana network use SOL. */
    private fun hwChainOf(e: Entry): HwChain? =
        if (e.network == "Solana") HwChain.SOL else HwChain.ofTicker(e.ticker)

    /** An entry for an EVM chain's native asset, whose network is the chain's own name. */
    private fun newEvmEntry(name: String, ticker: String, logo: String) =
        Entry(name, ticker, name, logo) { evm() }

    // Cardano: address from the stored mnemonic's entropy; "-" if no mnemonic is stored.
    private fun cardano(ctx: Context): String {
        // The BIP-39 word list is read on every resolve. It maps the mnemonic's words back to
        // indices to recover entropy.
        val words = ctx.resources.openRawResource(R.raw.bip39_english).bufferedReader().readLines()
        val m = Vault.loadMnemonic(ctx) ?: return "-"
        return Ada.address(Ada.entropyFromMnemonic(m, words), 0L, idx(), 1)
    }

    // Dogecoin: P2PKH address on path m/44'/3'/0'/0/idx with version byte 0x1e.
    private fun doge(): String {
        // Hardened levels add 0x80000000, e.g. 0x8000002C is 44'. The last level, idx, is not
        // hardened.
        val k = Bip32.derivePath(seed(), longArrayOf(0x8000002CL, 0x80000003L, 0x80000000L, 0L, idx()))
        // The 1-byte version plus the 20-byte hash gives a 21-byte payload before Base58Check adds
        // its checksum.
        return Base58.checkEncode(byteArrayOf(0x1e) + hash160(Secp.pubCompressed(k.key)))
    }

    /**
     * HASH160: RIPEMD-160 of SHA-256, giving 20 bytes.
     */
    private fun hash160(d: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(d).let {
            RIPEMD160Digest().run {
                update(it, 0, it.size); ByteArray(20).also { o -> doFinal(o, 0) }
            }
        }
}
