/*
 * Adapts an open BitBox02 session to the generic hardware signer interface. Account lookups and
 * transaction and message signing go to Bitcoin-family or Ethereum helpers, and both share this
 * one session and UI. The supported chains are fixed once, at construction, from the device info
 * the session reported. Each operation checks the requested chain against that set first.
 * Instances come only from the companion, which either opens the session (closing it again if
 * opening fails) or wraps a session already open.
 */
package network.minutes.hardline.hw.bitbox02

import network.minutes.hardline.hw.bitbox02.chains.BitBoxBitcoin
import network.minutes.hardline.hw.bitbox02.chains.BitBoxEthereum
import network.minutes.hardline.hw.bitbox02.chains.BtcCoinParams
import network.minutes.hardline.hw.bitbox02.transport.BitBoxTransport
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

/**
 * A BitBox02 as a [HardwareSigner].
 *
 * Create one with [BitBoxSigner.open].
 */
class BitBoxSigner private constructor(
    private val session: BitBoxSession,
    private val ui: HwUi,
    val info: BitBoxInfo,
) : HardwareSigner {

    override val vendor: HwVendor = HwVendor.BITBOX

    override val modelName: String = BitBoxSupport.modelName(info)

    /**
     * What chains the device has, decided from its product and firmware version.
     */
    override fun supportedChains(): Set<HwChain> = chains

    /**
     * Computed once from info, which does not change, so the set stays valid for the signer's
     * lifetime.
     */
    private val chains: Set<HwChain> = BitBoxSupport.chainsFor(info)

    /**
     * Both helpers talk through the same session, so calls on them must not overlap.
     */
    private val btc = BitBoxBitcoin(session, ui)
    private val eth = BitBoxEthereum(session, ui)

    /**
     * One device round trip per path, in order, with no on-device confirmation; an exception on
     * any path discards the whole list.
     */
    override fun getAccounts(chain: HwChain, paths: List<HdPath>): List<HwAccount> =
        paths.map { account(chain, it, confirm = false) }

    override fun showAddress(chain: HwChain, path: HdPath): HwAccount =
        account(chain, path, confirm = true)

    override fun sign(chain: HwChain, tx: UnsignedTx, path: HdPath): SignedTx {
        requireChain(chain)
        return when {
            // Streaming is requested only from firmware 9.26.0 up; a 9.25.x device gets false.
            chain == HwChain.EVM && tx is UnsignedTx.Evm ->
                eth.sign(tx, path, info.version >= BitBoxSupport.ETH_STREAMING_SINCE)
            // The coin must belong to the requested chain, so a Litecoin transaction passed with
            // chain BITCOIN falls through to the exception.
            tx is UnsignedTx.Utxo && tx.coin.chain == chain ->
                btc.sign(tx)
            else -> throw IllegalArgumentException(
                "transaction type ${tx::class.simpleName} does not match chain $chain",
            )
        }
    }

    override fun signMessage(chain: HwChain, path: HdPath, message: ByteArray): SignedMessage {
        requireChain(chain)
        return when (chain) {
            HwChain.BITCOIN -> btc.signMessage(path, message)
            HwChain.EVM -> eth.signMessage(path, message)
            else -> throw HardwareWalletException.UnsupportedChain(vendor, chain, "message signing")
        }
    }

    override fun close() = session.close()

    /** The device's name as the session reports it. */
    val deviceName: String? get() = session.deviceName

    /** A copy of the device static key the channel was secured against, or null. */
    val deviceStaticKey: ByteArray? get() = session.deviceStaticKey?.copyOf()

    /**
     * Turns on the transport trace, sending it to [sink].
     */
    fun trace(sink: (String) -> Unit) { session.trace = sink }

    /**
     * The address is fetched first and then handed to the public-key lookup, so both describe the
     * same key.
     */
    private fun account(chain: HwChain, path: HdPath, confirm: Boolean): HwAccount {
        requireChain(chain)
        return when (chain) {
            HwChain.BITCOIN, HwChain.LITECOIN -> {
                // Takes the first UtxoCoin entry for this chain; the !! turns a null from
                // BtcCoinParams.of into a NullPointerException.
                val params = UtxoCoin.entries.first { it.chain == chain }.let { BtcCoinParams.of(it)!! }
                val address = btc.address(params, path, confirm)
                HwAccount(chain, path, address, btc.publicKey(params, path, address))
            }
            HwChain.EVM -> {
                val address = eth.address(path, confirm)
                HwAccount(chain, path, address, eth.publicKey(path, address))
            }
            else -> throw HardwareWalletException.UnsupportedChain(vendor, chain)
        }
    }

    private fun requireChain(chain: HwChain) {
        // Cardano is never in chainsFor's set, so this gives Multi devices the specific note,
        // while a BTC-only device gets the generic message below.
        if (chain == HwChain.CARDANO && info.product.multi)
            throw HardwareWalletException.UnsupportedChain(vendor, chain, BitBoxSupport.CARDANO_NOTE)
        if (chain !in chains)
            throw HardwareWalletException.UnsupportedChain(
                vendor, chain, "on $modelName ${info.version}"
            )
    }

    companion object {
        /**
         * Opens a BitBox02 over [transport], closing the session again if opening fails.
         */
        fun open(
            transport: BitBoxTransport,
            ui: HwUi = object : HwUi {},
            store: BitBoxPairingStore = MemoryPairingStore(),
        ): BitBoxSigner = open(BitBoxSession(transport, ui, store), ui, unlock = true)

        /**
         * Wraps a session that is already open.
         */
        internal fun fromOpenSession(session: BitBoxSession, ui: HwUi): BitBoxSigner =
            BitBoxSigner(session, ui, session.info)

        /**
         * session.open returns the device info the signer keeps; if it or the constructor throws,
         * the session is closed before rethrowing.
         */
        internal fun open(session: BitBoxSession, ui: HwUi, unlock: Boolean): BitBoxSigner =
            try {
                BitBoxSigner(session, ui, session.open(unlock))
            } catch (e: Exception) {
                try {
                    session.close()
                } catch (closeError: Exception) {
                }
                throw e
            }
    }
}
