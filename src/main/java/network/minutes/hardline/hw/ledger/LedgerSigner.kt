/*
 * Adapts a Ledger device reached through one shared Transport to the HardwareSigner interface.
 * Each address or signing request is routed to a per-chain app helper, chosen by HwChain and, for
 * transactions, also by the UnsignedTx subtype. The address and signing methods run inside guard,
 * so errors come out as HardwareWalletException. They then call ensure to reject chains outside
 * SUPPORTED and, when checkApp is set, to require the chain's app on the device. Next they notify
 * the UI before the device command is sent. Helpers are built afresh per call over the same
 * transport, except the Bitcoin app, which is created lazily and kept.
 */
package network.minutes.hardline.hw.ledger

import android.hardware.usb.UsbDevice
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.Eip712TypedData
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwUi
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.MessageFormat
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.apdu.Dashboard
import network.minutes.hardline.hw.ledger.chains.CardanoApp
import network.minutes.hardline.hw.ledger.chains.EthApp
import network.minutes.hardline.hw.ledger.chains.SolanaApp
import network.minutes.hardline.hw.ledger.chains.StellarApp
import network.minutes.hardline.hw.ledger.chains.TezosApp
import network.minutes.hardline.hw.ledger.chains.TronApp
import network.minutes.hardline.hw.ledger.chains.XrpApp
import network.minutes.hardline.hw.ledger.chains.btc.BtcApp
import network.minutes.hardline.hw.ledger.chains.btc.BtcLegacyApp
import network.minutes.hardline.hw.ledger.transport.LedgerUsb
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * A Ledger hardware wallet over any [Transport].
 *
 * When [checkApp] is set, each call first requires the chain's app to be open
 * on the device. Every call is guarded so that failures surface as a single
 * [HardwareWalletException].
 */
class LedgerSigner(
    private val transport: Transport,
    override val modelName: String = "Ledger",
    private val ui: HwUi = object : HwUi {},
    private val checkApp: Boolean = true,
) : HardwareSigner {

    // Passed as the vendor to every exception this class throws.
    override val vendor = HwVendor.LEDGER

    // The same set that ensure checks, so callers see exactly the chains that pass that check.
    override fun supportedChains(): Set<HwChain> = SUPPORTED

    // Keeps the interface's default value.
    override val hasScreen: Boolean get() = super.hasScreen

    // Closes the transport that every helper and the lazy Bitcoin app send through.
    override fun close() = transport.close()

    /** Switch the device to [chain]'s app. */
    fun openApp(chain: HwChain) {
        // Takes only the app name from Ledger.appFor (ensure reads the pair as name and version).
        // This call neither checks SUPPORTED nor runs inside guard, so device errors reach the
        // caller unwrapped.
        Dashboard.openApp(transport, Ledger.appFor(chain).first)
    }

    // The app check runs once, then each path is queried in order without showing it on the
    // device. An empty list still runs the check and returns an empty list.
    override fun getAccounts(chain: HwChain, paths: List<HdPath>): List<HwAccount> = guard(chain) {
        ensure(chain)
        paths.map { account(chain, it, display = false) }
    }

    override fun showAddress(chain: HwChain, path: HdPath): HwAccount = guard(chain) {
        ensure(chain)
        // The UI is notified before the device request, which waits for the user's confirmation.
        ui.onConfirmOnDevice(HwPrompt.ADDRESS)
        account(chain, path, display = true)
    }

    override fun sign(chain: HwChain, tx: UnsignedTx, path: HdPath): SignedTx = guard(chain) {
        ensure(chain)
        ui.onConfirmOnDevice(HwPrompt.TRANSACTION)
        // A branch matches only when the transaction subtype agrees with the requested chain. Any
        // other pairing falls to the InvalidData branch.
        when {
            chain == HwChain.EVM && tx is UnsignedTx.Evm -> EthApp(transport).signTx(tx, path, TokenDescriptors.forTx(tx))
            // UTXO transactions match by their coin's chain. Bitcoin goes through the retained btc
            // app, while Litecoin, Dogecoin and Bitcoin Cash get a new BtcLegacyApp.
            tx is UnsignedTx.Utxo && tx.coin.chain == chain ->
                if (chain == HwChain.BITCOIN) btc.sign(tx) else BtcLegacyApp(transport, chain).sign(tx)
            chain == HwChain.XRP && tx is UnsignedTx.Xrp -> XrpApp(transport).sign(tx, path)
            chain == HwChain.TRON && tx is UnsignedTx.Tron -> TronApp(transport).sign(tx, path)
            chain == HwChain.SOLANA && tx is UnsignedTx.Solana -> SolanaApp(transport).sign(tx, path)
            chain == HwChain.STELLAR && tx is UnsignedTx.Stellar -> StellarApp(transport).sign(tx, path)
            chain == HwChain.TEZOS && tx is UnsignedTx.Tezos -> TezosApp(transport).sign(tx, path)
            // Like the UTXO branch, this helper is not given the path argument.
            chain == HwChain.CARDANO && tx is UnsignedTx.Cardano -> CardanoApp(transport).sign(tx)
            else -> throw HardwareWalletException.InvalidData(
                vendor, "a ${tx::class.simpleName} transaction cannot be signed as ${chain.name}"
            )
        }
    }

    override fun signMessage(chain: HwChain, path: HdPath, message: ByteArray): SignedMessage =
        guard(chain) {
            ensure(chain)
            ui.onConfirmOnDevice(HwPrompt.OTHER)
            // Chains that pass ensure but have no branch here (XRP, Stellar, Tezos, Cardano) reach
            // the else and throw UnsupportedChain for message signing.
            when (chain) {
                HwChain.EVM -> {
                    val app = EthApp(transport)
                    val sig = app.signPersonal(message, path)
                    // The signature is packed by rsv into 65 bytes. The public key needs a second
                    // device request, made without display.
                    SignedMessage(chain, MessageFormat.EIP191, message, rsv(sig), app.getAccount(path, display = false).publicKey)
                }
                // Both the signature and the public key come from the same retained btc app.
                HwChain.BITCOIN -> SignedMessage(chain, MessageFormat.BIP137, message, btc.signMessage(message, path), btc.publicKey(path))
                HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.BITCOINCASH -> {
                    val app = BtcLegacyApp(transport, chain)
                    SignedMessage(chain, MessageFormat.BIP137, message, app.signMessage(message, path), app.getAccount(path, display = false).publicKey)
                }
                HwChain.TRON -> {
                    val app = TronApp(transport)
                    SignedMessage(chain, MessageFormat.TIP191, message, app.signMessage(message, path), app.getAccount(path, confirm = false).publicKey)
                }
                HwChain.SOLANA -> {
                    val app = SolanaApp(transport)
                    // The app returns the bytes it actually signed, and those are stored in place
                    // of the caller's input.
                    val (msg, sig) = app.signOffchain(message, path)
                    SignedMessage(chain, MessageFormat.SOLANA_OFFCHAIN_V0, msg, sig, app.getAccount(path, confirm = false).publicKey)
                }
                else -> throw HardwareWalletException.UnsupportedChain(vendor, chain, "message signing")
            }
        }

    // Typed data is only EVM, so the chain is fixed for both guard and ensure.
    override fun signTypedData(path: HdPath, data: Eip712TypedData): EcdsaSig = guard(HwChain.EVM) {
        ensure(HwChain.EVM)
        ui.onConfirmOnDevice(HwPrompt.OTHER)
        EthApp(transport).signTypedData(data, path)
    }

    /** The Bitcoin app, created lazily. */
    private val btc: BtcApp by lazy { BtcApp(transport) }

    // The display flag is what separates getAccounts (false) from showAddress (true). The else
    // branch is reached only for chains outside this list.
    private fun account(chain: HwChain, path: HdPath, display: Boolean): HwAccount = when (chain) {
        HwChain.EVM -> EthApp(transport).getAccount(path, display)
        HwChain.BITCOIN -> btc.getAccount(path, display)
        HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.BITCOINCASH ->
            BtcLegacyApp(transport, chain).getAccount(path, display)
        HwChain.XRP -> XrpApp(transport).getAccount(path, display)
        HwChain.TRON -> TronApp(transport).getAccount(path, display)
        HwChain.SOLANA -> SolanaApp(transport).getAccount(path, display)
        HwChain.STELLAR -> StellarApp(transport).getAccount(path, display)
        HwChain.TEZOS -> TezosApp(transport).getAccount(path, display)
        HwChain.CARDANO -> CardanoApp(transport).getAccount(path, display)
        else -> throw HardwareWalletException.UnsupportedChain(vendor, chain)
    }

    // SUPPORTED is checked before the device is queried, so an unsupported chain fails without any
    // transport traffic.
    private fun ensure(chain: HwChain) {
        if (chain !in SUPPORTED) throw HardwareWalletException.UnsupportedChain(vendor, chain)
        if (checkApp) {
            val (name, version) = Ledger.appFor(chain)
            Dashboard.requireApp(transport, name, version)
        }
    }

    /** One declared error class out, no matter which typed error an app throws. */
    private inline fun <T> guard(chain: HwChain, block: () -> T): T = try {
        // HardwareWalletException is rethrown as is so it is not wrapped again. Other exception
        // types propagate unchanged.
        block()
    } catch (e: HardwareWalletException) {
        throw e
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException with no message becomes InvalidData "bad request".
        throw HardwareWalletException.InvalidData(vendor, e.message ?: "bad request")
    } catch (e: IllegalStateException) {
        // For example, an IllegalStateException "timeout" on SOLANA becomes DeviceError "SOLANA:
        // timeout". A null message yields "SOLANA: null".
        throw HardwareWalletException.DeviceError(vendor, "${chain.name}: ${e.message}")
    }

    // r and s are each fixed to 32 bytes and v is recId plus 27, so recId 1 gives v 28 and 65
    // bytes in all.
    private fun rsv(sig: EcdsaSig): ByteArray =
        Bytes.toFixed(sig.r, 32) + Bytes.toFixed(sig.s, 32) + byteArrayOf((sig.recId + 27).toByte())

    // Members shared by every instance, usable without a device connection.
    companion object {
        /** Chains this signer speaks. */
        val SUPPORTED: Set<HwChain> = setOf(
            HwChain.EVM, HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.XRP, HwChain.TRON,
            HwChain.SOLANA, HwChain.STELLAR, HwChain.TEZOS, HwChain.CARDANO, HwChain.BITCOINCASH,
        )

        /** Model label for a USB device. */
        fun modelOf(device: UsbDevice): String = LedgerUsb.modelName(device)
    }
}
