/*
 * Connects to an air-gapped signing device and runs its ceremonies by showing QR animations and
 * scanning replies through an AirGapUi. A signer comes from connect, which scans an account
 * export, or from restore, which checks stored accounts against their keys. After that, accounts
 * are looked up lazily from the export and cached in a map. Each signing call hands off to a
 * per-chain object, and those objects call back into roundTrip, animation, newRequestId,
 * idMatches, keypath and mismatch. The bundle, the account cache and density are mutable state
 * shared by every ceremony on one instance.
 */
package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.AirGapBadAnswer
import network.minutes.hardline.hw.core.AirGapCancelled
import network.minutes.hardline.hw.core.AirGapPurpose
import network.minutes.hardline.hw.core.AirGapStep
import network.minutes.hardline.hw.core.AirGapUi
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPrompt
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.core.QrAnimation
import network.minutes.hardline.hw.core.SignedMessage
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.chains.QrBitcoin
import network.minutes.hardline.hw.qr.chains.QrCardano
import network.minutes.hardline.hw.qr.chains.QrEvm
import network.minutes.hardline.hw.qr.chains.QrMessages
import network.minutes.hardline.hw.qr.chains.QrSolana
import network.minutes.hardline.hw.qr.chains.QrTron
import network.minutes.hardline.hw.qr.chains.QrXrp
import network.minutes.hardline.hw.qr.registry.CryptoKeypath
import network.minutes.hardline.hw.qr.registry.RequestId
import network.minutes.hardline.hw.qr.ur.Ur

/**
 * [HardwareSigner] for an air-gapped device that exchanges animated BC-UR QR codes with the
 * host through an [AirGapUi].
 */
class QrSigner private constructor(
    val device: QrDevice,
    private val ui: AirGapUi,
    /** Master key fingerprint of the exporting device. */
    val masterFingerprint: Long,
    /** The scanned account export; null after [restore]. */
    private var bundle: QrKeyBundle?,
    /** Accounts known up front, e.g. handed in by [restore]. */
    accounts: List<HwAccount>,
) : HardwareSigner {

    /**
     * Vendor, model and chains all come from the device description, never from the scanned
     * export.
     */
    override val vendor: HwVendor get() = device.vendor
    override val modelName: String get() = device.modelName
    override fun supportedChains(): Set<HwChain> = device.chains

    /** Scales the fragment size of outgoing animations. */
    @Volatile var density: QrDensity = QrDensity.NORMAL

    /** Accounts resolved so far, keyed by chain and path. */
    private val known: MutableMap<Pair<HwChain, HdPath>, HwAccount> =
        accounts.associateBy { it.chain to it.path }.toMutableMap()

    // ---- accounts ----------------------------------------------------------

    override fun getAccounts(chain: HwChain, paths: List<HdPath>): List<HwAccount> = paths.map { path ->
        account(chain, path)
    }

    /**
     * The account is resolved first, so an unknown path throws before any prompt. The method
     * itself only asks the UI to prompt for confirmation on the device.
     */
    override fun showAddress(chain: HwChain, path: HdPath): HwAccount {
        val a = account(chain, path)
        ui.onConfirmOnDevice(HwPrompt.ADDRESS)
        return a
    }

    /**
     * Lookup order is cache, then bundle. After restore the bundle is null, so any account not
     * stored throws InvalidData until addExport supplies an export.
     */
    internal fun account(chain: HwChain, path: HdPath): HwAccount {
        known[chain to path]?.let { return it }
        val found = bundle?.let { QrAccounts.account(it, chain, path) }
        if (found == null) {
            throw HardwareWalletException.InvalidData(
                vendor, "account $chain $path was not in the ${device.modelName}'s export; " +
                    "show the account QR again",
            )
        }
        // Once cached, an account is served from the map even if addExport later replaces the
        // bundle.
        known[chain to path] = found
        return found
    }

    /**
     * This is a copy, so later resolutions do not show up in a list already returned.
     */
    fun knownAccounts(): List<HwAccount> = known.values.toList()

    /** Scan another export and merge it into the current bundle. */
    fun addExport(): QrKeyBundle {
        // Passing the stored fingerprint makes scanExport reject exports from another device, so a
        // merge never mixes masters.
        val fresh = scanExport(device, ui, masterFingerprint)
        // With no bundle (after restore), the first scanned export becomes the bundle as it is.
        val merged = bundle?.let { it.merge(fresh) }
        bundle = merged ?: fresh
        return bundle!!
    }

    // ---- round trip --------------------------------------------------------

    /**
     * Ask for confirmation on the device, show the request and wait for the answer that
     * [receiver] accepts.
     */
    internal fun <T> roundTrip(purpose: AirGapPurpose, chain: HwChain, show: QrAnimation,
                               receiver: UrReceiver<T>): T {
        // Only SIGN_TRANSACTION gets the TRANSACTION prompt; every other purpose, including
        // message signing, gets OTHER.
        ui.onConfirmOnDevice(
            if (purpose == AirGapPurpose.SIGN_TRANSACTION) HwPrompt.TRANSACTION else HwPrompt.OTHER)
        // The receiver holds the real answer; the Boolean from airGap is only used to choose which
        // exception to throw.
        val answer = ui.airGap(AirGapStep(vendor, purpose, chain, show, receiver))
        // If a result exists it is returned whatever airGap said. With no result, true raises
        // AirGapBadAnswer and false raises AirGapCancelled.
        return receiver.result ?: throw (if (answer) AirGapBadAnswer(
            vendor, "screen reported completion without an answer") else AirGapCancelled(vendor))
    }

    /**
     * Density is read on each call, so changing it affects only animations built afterwards.
     */
    internal fun animation(ur: Ur): QrAnimation = UrAnimation.forDevice(ur, device, density)

    /** A reply carrying a different request id answers a different request — reject it. */
    internal fun <T> idMatches(want: ByteArray, got: ByteArray?, result: T): UrReceiver.Outcome<T> =
        if (got == null || got.contentEquals(want)) UrReceiver.Outcome.Ok(result)
        else UrReceiver.Outcome.Wrong(
            "That code answers a different request. Scan the code your ${device.modelName} shows for this one.",
        )

    /**
     * Each request gets its own id, which idMatches later compares against the id in the reply.
     */
    internal fun newRequestId(): ByteArray = RequestId.random()

    /**
     * Every keypath carries the master fingerprint fixed at construction.
     */
    internal fun keypath(path: HdPath) = CryptoKeypath.of(path, masterFingerprint)

    /**
     * The model name is prefixed so the message says which device's signature failed to check.
     */
    internal fun mismatch(what: String): HardwareWalletException.SignatureMismatch =
        HardwareWalletException.SignatureMismatch(vendor, "${device.modelName}: $what")

    // ---- ceremonies --------------------------------------------------------

    override fun sign(chain: HwChain, tx: UnsignedTx, path: HdPath): SignedTx {
        // The chain check runs before the type matching, so an unsupported chain raises
        // UnsupportedChain rather than IllegalArgumentException.
        requireChain(chain)
        return when {
            chain == HwChain.EVM && tx is UnsignedTx.Evm -> QrEvm.sign(this, tx, account(chain, path))
            // UTXO transactions match on their coin's chain rather than one fixed chain, and no
            // account lookup is done here. Cardano below also receives no account.
            tx is UnsignedTx.Utxo && tx.coin.chain == chain -> QrBitcoin.sign(this, tx)
            chain == HwChain.SOLANA && tx is UnsignedTx.Solana -> QrSolana.sign(this, tx, account(chain, path))
            chain == HwChain.XRP && tx is UnsignedTx.Xrp -> QrXrp.sign(this, tx, account(chain, path))
            chain == HwChain.TRON && tx is UnsignedTx.Tron -> QrTron.sign(this, tx, account(chain, path))
            chain == HwChain.CARDANO && tx is UnsignedTx.Cardano -> QrCardano.sign(this, tx)
            else -> throw IllegalArgumentException(
                "transaction type ${tx::class.simpleName} does not match chain $chain")
        }
    }

    /**
     * Message signing is checked against messageChains, a set separate from device.chains, and
     * requireChain is not used.
     */
    override fun signMessage(chain: HwChain, path: HdPath, message: ByteArray): SignedMessage {
        if (chain !in device.messageChains)
            throw HardwareWalletException.UnsupportedChain(vendor, chain, "message signing on $modelName")
        return QrMessages.sign(this, chain, account(chain, path), message)
    }

    private fun requireChain(chain: HwChain) {
        if (chain !in device.chains)
            throw HardwareWalletException.UnsupportedChain(vendor, chain, "on ${device.modelName} over QR")
    }

    /**
     * There is no open connection to release; all traffic goes through the UI.
     */
    override fun close() {}

    companion object {
        /** Connect by scanning the device's account export. */
        fun connect(device: QrDevice, ui: AirGapUi): QrSigner {
            // An unusable device is rejected with its note before anything is scanned.
            if (!device.usable)
                throw HardwareWalletException.UnsupportedDevice(device.vendor, device.note)
            // With no expected master, the first export from any device is accepted, and its
            // fingerprint becomes the signer's.
            val bundle = scanExport(device, ui, expectedMaster = null)
            return QrSigner(device, ui, bundle.masterFingerprint, bundle, emptyList())
        }

        /**
         * Rebuild a signer from stored accounts without scanning; each account's address is
         * checked against its public key. Accounts not stored surface when first used.
         */
        fun restore(device: QrDevice, masterFingerprint: Long, accounts: List<HwAccount>,
                    ui: AirGapUi): QrSigner {
            if (!device.usable)
                throw HardwareWalletException.UnsupportedDevice(device.vendor, device.note)
            // Every stored account needs a public key. The address derived from that key must
            // equal the stored address, but when addressOf returns null the stored address is kept
            // unchecked. An empty list passes.
            accounts.forEach { a ->
                val key = a.publicKey ?: throw IllegalArgumentException(
                    "account ${a.chain} ${a.path} has no public key")
                val derived = QrAccounts.addressOf(a.chain, key)
                if (derived != null && derived != a.address)
                    throw IllegalArgumentException(
                        "account ${a.chain} ${a.path}: address does not match its key")
            }
            // With no bundle, accounts missing from this list can only appear after addExport.
            return QrSigner(device, ui, masterFingerprint, bundle = null, accounts = accounts)
        }

        /**
         * Scan an export until one is accepted: it must parse, come from [expectedMaster] when
         * given, and hold accounts for a chain the device supports.
         */
        fun scanExport(device: QrDevice, ui: AirGapUi, expectedMaster: Long?): QrKeyBundle {
            // The accept lambda runs on each scanned UR of the import types; a Wrong outcome
            // carries a message for the user, and Ok stores the bundle as the receiver's result.
            val receiver = UrReceiver(QrImport.TYPES, accept@{ ur ->
                val (bundle, reason) = QrImport.parse(ur)
                if (bundle == null) return@accept UrReceiver.Outcome.Wrong(reason ?: "That is not an account code.")
                if (expectedMaster != null && bundle.masterFingerprint != expectedMaster)
                    return@accept UrReceiver.Outcome.Wrong(
                        "Those accounts are from a different device than this wallet.")
                // Only an empty overlap is rejected. For example, an export with EVM and SOLANA
                // accounts on a device that supports only EVM gives {EVM} and is accepted.
                val usable = bundle.chainsAvailable() intersect device.chains
                if (usable.isEmpty())
                    return@accept UrReceiver.Outcome.Wrong(
                        "That export has no accounts TELRPC can use with a ${device.modelName}. " +
                            "Choose the generic or Sparrow export on the device.")
                UrReceiver.Outcome.Ok(bundle)
            })
            // The CONNECT step passes no chain and no animation, because the host only scans here.
            ui.onConfirmOnDevice(HwPrompt.OTHER)
            val answer = ui.airGap(
                AirGapStep(
                    device.vendor,
                    AirGapPurpose.CONNECT,
                    null,
                    null,
                    receiver,
                ),
            )
            // The outcome follows the same rule as roundTrip: a stored bundle wins, otherwise the
            // Boolean picks bad answer or cancellation.
            return receiver.result ?: throw (if (answer) AirGapBadAnswer(device.vendor, "no export")
                                             else AirGapCancelled(device.vendor))
        }
    }
}
