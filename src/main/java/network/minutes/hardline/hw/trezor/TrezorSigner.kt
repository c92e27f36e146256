/*
 * Implements the hardware signer contract over a single Trezor session. The companion's open
 * initializes that session to read the device features and then builds the signer, whose supported
 * chain set is derived once from those features. Every account, signing and message call first
 * checks the chain against that set, then dispatches to a per-chain helper; all helpers share the
 * same session, so device traffic is serialized through it. close ends the session and then always
 * closes the transport.
 */
package network.minutes.hardline.hw.trezor

import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.core.UtxoCoin
import network.minutes.hardline.hw.trezor.chains.BtcCoinParams
import network.minutes.hardline.hw.trezor.chains.TrezorBitcoin
import network.minutes.hardline.hw.trezor.chains.TrezorCardano
import network.minutes.hardline.hw.trezor.chains.TrezorEthereum
import network.minutes.hardline.hw.trezor.chains.TrezorMessages
import network.minutes.hardline.hw.trezor.chains.TrezorRipple
import network.minutes.hardline.hw.trezor.chains.TrezorSolana
import network.minutes.hardline.hw.trezor.chains.TrezorStellar
import network.minutes.hardline.hw.trezor.chains.TrezorTezos
import network.minutes.hardline.hw.trezor.chains.TrezorTron
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.transport.TrezorTransport
import network.minutes.hardline.hw.trezor.util.StrKey

/**
 * A [HardwareSigner] backed by a Trezor, over a [TrezorTransport].
 */
public class TrezorSigner private constructor(
    private val transport: TrezorTransport,
    private val session: TrezorSession,
    public val features: TrezorFeatures,
    private val network: Int,
) : HardwareSigner {
    /**
     * Every helper wraps the same session, so they share its state and tracer; only Cardano also
     * takes the network value that open receives.
     */
    private val btc = TrezorBitcoin(session)
    private val eth = TrezorEthereum(session)
    private val sol = TrezorSolana(session)
    private val xrp = TrezorRipple(session)
    private val xlm = TrezorStellar(session)
    private val xtz = TrezorTezos(session)
    private val trx = TrezorTron(session)
    private val ada = TrezorCardano(session, network)
    /**
     * Message signing reuses the Bitcoin and Ethereum helpers instead of holding separate ones.
     */
    private val messages = TrezorMessages(session, btc, eth)

    override val vendor: HwVendor = HwVendor.TREZOR
    override val modelName: String = TrezorSupport.modelName(features)
    /**
     * Computed once from the features read at open, so the supported set stays fixed for the
     * signer's lifetime.
     */
    private val chains: Set<HwChain> = TrezorSupport.chainsFor(features)

    override fun supportedChains(): Set<HwChain> = chains

    /**
     * Paths are resolved one at a time, in order, without on-device display; an exception on any
     * path aborts the whole list.
     */
    override fun getAccounts(
        chain: HwChain,
        paths: List<HdPath>,
    ): List<HwAccount> = paths.map { account(chain, it, display = false) }

    override fun showAddress(
        chain: HwChain,
        path: HdPath,
    ): HwAccount = account(chain, path, display = true)

    private fun account(
        chain: HwChain,
        path: HdPath,
        display: Boolean,
    ): HwAccount {
        requireChain(chain)
        // A chain can pass requireChain and still reach else when it is in the feature-derived set
        // but has no branch here.
        return when (chain) {
            HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.BITCOINCASH -> {
                // first throws NoSuchElementException if no UtxoCoin entry maps to this chain.
                val coin = BtcCoinParams.of(UtxoCoin.entries.first { it.chain == chain })
                HwAccount(chain, path, btc.address(coin, path, show = display), btc.publicKey(coin, path))
            }
            HwChain.EVM ->
                HwAccount(chain, path, eth.address(path, display = display), eth.publicKey(path))
            HwChain.SOLANA ->
                HwAccount(chain, path, sol.address(path, display = display), sol.publicKey(path))
            // XRP and Tron accounts carry a null public key.
            HwChain.XRP ->
                HwAccount(chain, path, xrp.address(path, display = display), null)
            HwChain.STELLAR -> {
                val address = xlm.address(path, display = display)
                // Stellar's public key comes from decoding the returned StrKey address rather than
                // from a second device request.
                HwAccount(chain, path, address, StrKey.decodeAccount(address))
            }
            HwChain.TEZOS ->
                HwAccount(chain, path, xtz.address(path, display = display), xtz.publicKey(path))
            HwChain.TRON ->
                HwAccount(chain, path, trx.address(path, showOnDevice = display), null)
            HwChain.CARDANO ->
                HwAccount(chain, path, ada.address(path, display = display), ada.publicKey(path))
            else -> throw HardwareWalletException.UnsupportedChain(vendor, chain)
        }
    }

    override fun sign(
        chain: HwChain,
        tx: UnsignedTx,
        path: HdPath,
    ): SignedTx {
        requireChain(chain)
        // The when has no subject because each case pairs the chain with the transaction subtype.
        // The UTXO case matches whenever the transaction's coin chain equals the requested chain.
        // Bitcoin-family and Cardano signing ignore path. A subtype that does not fit the chain
        // raises IllegalArgumentException rather than UnsupportedChain.
        return when {
            chain == HwChain.EVM && tx is UnsignedTx.Evm -> eth.sign(tx, path)
            tx is UnsignedTx.Utxo && tx.coin.chain == chain -> btc.sign(tx)
            chain == HwChain.SOLANA && tx is UnsignedTx.Solana -> sol.sign(tx, path)
            chain == HwChain.XRP && tx is UnsignedTx.Xrp -> xrp.sign(tx, path)
            chain == HwChain.STELLAR && tx is UnsignedTx.Stellar -> xlm.sign(tx, path)
            chain == HwChain.TEZOS && tx is UnsignedTx.Tezos -> xtz.sign(tx, path)
            chain == HwChain.TRON && tx is UnsignedTx.Tron -> trx.sign(tx, path)
            chain == HwChain.CARDANO && tx is UnsignedTx.Cardano -> ada.sign(tx)
            else ->
                throw IllegalArgumentException(
                    "transaction type ${tx::class.simpleName} does not match chain $chain",
                )
        }
    }

    override fun signMessage(
        chain: HwChain,
        path: HdPath,
        message: ByteArray,
    ): SignedMessage {
        requireChain(chain)
        // Only Bitcoin-family and EVM chains can sign messages; other supported chains, such as
        // Solana, throw UnsupportedChain with a "message signing" detail.
        return when (chain) {
            HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.BITCOINCASH ->
                messages.utxo(BtcCoinParams.of(UtxoCoin.entries.first { it.chain == chain }), path, message)
            HwChain.EVM -> messages.evm(path, message)
            else -> throw HardwareWalletException.UnsupportedChain(vendor, chain, "message signing")
        }
    }

    /** True when the device reports itself as locked. */
    public val isLocked: Boolean get() = features.unlocked == false

    /** Attach (or clear) a protocol-frame tracer. */
    public fun trace(tracer: ((String) -> Unit)?) {
        session.trace = tracer
    }

    override fun close() {
        try {
            // Any failure here is swallowed so that transport.close still runs; an exception from
            // transport.close itself does propagate.
            session.call(MsgType.EndSession, ByteArray(0), IntArray(0))
        } catch (_: Exception) {
            // Best effort; the transport is closed regardless.
        }
        transport.close()
    }

    private fun requireChain(chain: HwChain) {
        // The exception names the model and firmware version, because support depends on the
        // device's reported features and not on the vendor alone.
        if (chain !in chains) {
            throw HardwareWalletException.UnsupportedChain(
                vendor,
                chain,
                "on $modelName ${features.versionString}",
            )
        }
    }

    public companion object {
        /**
         * Opens a session on [transport] and reads the device features; the
         * transport is closed if that fails.
         */
        public fun open(
            transport: TrezorTransport,
            ui: HwUi = object : HwUi {},
            network: Int = 1,
        ): TrezorSigner {
            // The session is created before the try block, but the transport is closed only when
            // initialize or construction fails. On success, the caller owns the signer and must
            // close it.
            val session = TrezorSession(transport, ui)
            try {
                val features = session.initialize()
                return TrezorSigner(transport, session, features, network)
            } catch (e: Exception) {
                transport.close()
                throw e
            }
        }
    }
}
