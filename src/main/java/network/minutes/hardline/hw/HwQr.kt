package network.minutes.hardline.hw

import network.minutes.hardline.hw.core.AirGapUi
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.qr.QrDevice
import network.minutes.hardline.hw.qr.QrSigner

/**
 * The seam between the QR air-gapped signers (`qr/`) and the rest of hw/:
 * offered devices, their chains, and restoring a signer from a descriptor.
 */
object HwQr {

    /** The QR devices offered, in display order. */
    val OFFERED: List<QrDevice> =
        listOf(QrDevice.KEYSTONE_3_PRO, QrDevice.PASSPORT, QrDevice.JADE)

    /**
     * Matches the enum name exactly, and only among offered devices. A null or unknown name gives
     * null.
     */
    fun deviceOf(name: String?): QrDevice? = OFFERED.firstOrNull { it.name == name }

    /**
     * This string feeds HwPaths.path. Under TELRPC, the scheme used here, it does not change the
     * path.
     */
    fun vendorOf(d: QrDevice): String = when (d) {
        QrDevice.KEYSTONE_3_PRO -> "keystone"
        QrDevice.PASSPORT -> "passport"
        QrDevice.JADE -> "jade"
        else -> error("$d is not offered in this version")
    }

    /**
     * The result follows HwChain.entries order, not the order of the device's own chain list.
     */
    fun chainsOf(d: QrDevice): List<HwChain> =
        HwChain.entries.filter { d.chains.contains(it.core) }

    fun connect(d: QrDevice, ui: AirGapUi): QrSigner = QrSigner.connect(d, ui)

    /** Rebuilds a signer from a stored descriptor: its device, accounts
     *  (with public keys when recorded) and master fingerprint (0 if absent). */
    fun restore(desc: HwDescriptor, ui: AirGapUi): HardwareSigner {
        val d = deviceOf(desc.qrDevice)
            ?: throw HwFailure(HwFailure.Kind.NOT_SUPPORTED, "QR device ${desc.qrDevice}")
        // Yields one account per stored address. A pubkey string that is not hex throws, and for
        // an odd-length one the last digit is dropped.
        val accounts = desc.accounts.flatMap { a ->
            a.addrs.values.map { addr ->
                HwAccount(
                    chain = addr.chain.core,
                    path = HdPath(HwPaths.parse(addr.path)),
                    address = addr.address,
                    publicKey = addr.pubkeyHex.takeIf { it.isNotEmpty() }
                        ?.let { hex -> ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() } },
                )
            }
        }
        return QrSigner.restore(d, desc.masterFingerprint ?: 0L, accounts, ui)
    }

    /** Reads the device's own address for [wallet] on each of its chains.
     *  A chain whose lookup fails is left out. */
    fun accounts(s: QrSigner, d: QrDevice, wallet: Long): Map<HwChain, HwDescriptor.Addr> {
        val out = LinkedHashMap<HwChain, HwDescriptor.Addr>()
        for (c in chainsOf(d)) {
            // QR devices always use TELRPC, so wallet becomes the address index for most chains.
            val h = HwPaths.path(c, wallet, HwPaths.Scheme.TELRPC, vendorOf(d))
            // single() throws unless exactly one account comes back. That case is caught and the
            // chain is skipped.
            val acct = try {
                s.getAccounts(c.core, listOf(HdPath(h)))
                    .single()
            } catch (e: Exception) { continue }
            // The pubkey is stored as lowercase hex, or "" when absent, which is the empty case
            // that restore reads back as null.
            out[c] = HwDescriptor.Addr(
                chain = c, path = HwPaths.text(h), address = acct.address,
                pubkeyHex = acct.publicKey?.joinToString("") { "%02x".format(it) } ?: "",
            )
        }
        return out
    }
}
