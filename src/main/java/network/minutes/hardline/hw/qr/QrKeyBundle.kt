package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.qr.ada.Ed25519ExtendedPublicKey
import network.minutes.hardline.hw.qr.btc.ExtendedPublicKey
import network.minutes.hardline.hw.qr.util.Hex

/**
 * What the QR parsers produce: the public keys of one device. **Two curves** — secp256k1 and Ed25519 — as
 * derivable extended keys, plus a map of exact-path keys that can't be re-derived. Built by [QrImport].
 */
class QrKeyBundle(
    val masterFingerprint: Long,
    val secpXpubs: List<ExtendedPublicKey>,
    /** Ed25519 extended public keys: a public key + chain code each. */
    val edXpubs: List<Ed25519ExtendedPublicKey>,
    /** Exact-path keys from the export that have no chain code. */
    val fixedKeys: Map<HdPath, ByteArray>,
    /** Device name from the export (e.g. "Keystone"). */
    val deviceName: String? = null,
    /** Device id from the export. */
    val deviceId: String? = null,
    /** Firmware version string from the export. */
    val firmware: String? = null
) {
    /**
     * Union another export of the **same device**: keeps every key, dropping duplicate extended keys. Same
     * fingerprint required.
     */
    fun merge(o: QrKeyBundle): QrKeyBundle {
        require(o.masterFingerprint == masterFingerprint) { "different device" }
        val xpubs = secpXpubs + o.secpXpubs
        val seenXpub = HashSet<String>()
        // A key is identified by its hex plus its path, so the same key at another path is kept.
        // The first occurrence wins, and this bundle's keys come first.
        val uniqueXpubs = xpubs.filter { seenXpub.add(Hex.enc(it.key) + it.path) }  // drop duplicate keys
        val ed = edXpubs + o.edXpubs
        val seenEd = HashSet<String>()
        val uniqueEd = ed.filter { seenEd.add(Hex.enc(it.key) + it.path) }
        // For a path present in both maps, o's fixed key replaces this one. For device fields,
        // this bundle's non-null values win.
        return QrKeyBundle(masterFingerprint, uniqueXpubs, uniqueEd, fixedKeys + o.fixedKeys,
            deviceName ?: o.deviceName, deviceId ?: o.deviceId, firmware ?: o.firmware)
    }

    /** Resolve a compressed secp256k1 pubkey for [path] from this bundle, or null if we don't have it. */
    fun secpKey(path: HdPath): ByteArray? {
        // Exact-path keys are tried before derivation. Requiring 33 bytes stops a 32-byte Ed25519
        // key stored at the same path from being returned.
        fixedKeys[path]?.takeIf { it.size == 33 }?.let { return it }
        // The first extended key that can derive the path is used, so list order decides.
        for (xpub in secpXpubs) xpub.deriveTo(path)?.key?.let { return it }
        return null
    }

    /** Chains for which an account can be built from this bundle; a failure counts as unavailable. */
    fun chainsAvailable(masterFingerprint: Long = 0): Set<HwChain> =
        HwChain.entries.filter {
            // An exception while building counts as unavailable instead of propagating.
            try { QrAccounts.account(this, it, HwPaths.account(it, masterFingerprint)) != null } catch (e: Exception) { false }
        }.toSet()

    /** Resolve a 32-byte Ed25519 pubkey for [path] from this bundle, or null if we don't have it. */
    fun ed25519Key(path: HdPath): ByteArray? {
        // Requiring 32 bytes excludes 33-byte secp256k1 keys stored at this path.
        fixedKeys[path]?.takeIf { it.size == 32 }?.let { return it }
        for (xpub in edXpubs) xpub.deriveTo(path)?.key?.let { return it }
        return null
    }

    /**
     * %08x pads the fingerprint to eight hex digits, so 1516800725 prints as 5a688ad5.
     */
    override fun toString() = "QrKeyBundle(mfp=%08x, xpubs=%d, ed=%d, fixed=%d)".format(masterFingerprint, secpXpubs.size, edXpubs.size, fixedKeys.size)
}
