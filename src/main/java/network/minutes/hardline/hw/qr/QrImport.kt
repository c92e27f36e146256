package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.qr.ada.Ed25519ExtendedPublicKey
import network.minutes.hardline.hw.qr.btc.ExtendedPublicKey
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.registry.CryptoAccount
import network.minutes.hardline.hw.qr.registry.CryptoHdKey
import network.minutes.hardline.hw.qr.registry.CryptoMultiAccounts
import network.minutes.hardline.hw.qr.registry.CryptoOutput
import network.minutes.hardline.hw.qr.ur.Ur
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * QR key-bundle parsing — hardware export → [QrKeyBundle]. Parses UR-encoded CBOR account exports
 * (crypto-multi-accounts / crypto-account / crypto-hdkey) and legacy JSON exports into secp256k1 and
 * Ed25519 keys.
 */
object QrImport {

    // UR types recognised as account exports.
    val TYPES = setOf("crypto-multi-accounts", "crypto-account", "crypto-hdkey", "crypto-output", "bytes")

    /**
     * Last Keystone firmware version for which the Cardano key / chain-code fix in [keystoneCardanoFix] is applied.
     */
    const val KEYSTONE_ADA_SWAP_VERIFIED_THROUGH = "3.1.2"

    // The single-signature script kinds whose keys an account export gives.
    private val SINGLE_SIG = setOf("wpkh", "pkh", "sh-wpkh")

    /**
     * Both lists come from parseVersion, so each has exactly three numbers. The sign of the first
     * differing component decides the result.
     */
    private fun compareVersions(a: List<Int>, b: List<Int>): Int {
        for (i in 0..2) if (a[i] != b[i]) return a[i] - b[i]
        return 0
    }

    fun parse(ur: Ur): Pair<QrKeyBundle?, String?> {
        return try {
            // CBOR is decoded before the type is checked, so malformed CBOR reports a read error
            // even for unsupported types.
            val cbor = Cbor.decode(ur.cbor)
            when (ur.type) {
                "crypto-multi-accounts" -> fromMulti(CryptoMultiAccounts.fromCbor(cbor)) to null
                "crypto-account"        -> fromAccount(CryptoAccount.fromCbor(cbor)) to null
                "crypto-hdkey"          -> fromHdKey(CryptoHdKey.fromCbor(cbor))
                "crypto-output"         -> CryptoOutput.fromCbor(cbor)
                    .takeIf { it.scriptKind in SINGLE_SIG }?.key?.let { fromHdKey(it) }
                    ?: (null to "This export has no single-signature account keys.")
                "bytes"                 -> fromJson(String(cbor.asBytes(), Charsets.UTF_8))
                else                    -> null to "This code is not an account export."
            }
        } catch (e: Exception) {
            // Catches every exception, including the require failures from keys() and the parse
            // errors from fromJson, and turns it into a message. The bundle is then null.
            null to "That account code couldn't be read (${e.message})."
        }
    }

    fun fromMulti(m: CryptoMultiAccounts): QrKeyBundle {
        // mapNotNull discards the Cardano keys that keystoneCardanoFix rejected; every other key
        // passes through.
        val keys = m.keys.mapNotNull { keystoneCardanoFix(m, it) }
        val b = keys(m.masterFingerprint, keys)
        return QrKeyBundle(m.masterFingerprint, b.secpXpubs, b.edXpubs, b.fixedKeys,
            m.device, m.deviceId, m.version)
    }

    fun fromAccount(a: CryptoAccount): QrKeyBundle {
        // Only these single-signature script kinds are kept. Outputs of any other kind are
        // ignored.
        val keys = a.outputs.filter { it.scriptKind in SINGLE_SIG }
            .mapNotNull { it.key }
        return keys(a.masterFingerprint, keys)
    }

    private fun fromHdKey(key: CryptoHdKey): Pair<QrKeyBundle?, String?> {
        val fp = key.origin?.sourceFingerprint
            ?: return null to "This key export has no device fingerprint."
        return keys(fp, listOf(key)) to null
    }

    /** Shared: turn a fingerprint + CryptoHdKeys into a QrKeyBundle, partitioning by curve + derivation-key shape. */
    private fun keys(masterFingerprint: Long, hdKeys: List<CryptoHdKey>): QrKeyBundle {
        val secp = ArrayList<ExtendedPublicKey>()
        val ed   = ArrayList<Ed25519ExtendedPublicKey>()
        val bare = LinkedHashMap<HdPath, ByteArray>()
        for (k in hdKeys) {
            if (k.isMaster) continue
            val path = k.path ?: continue
            val origFp = k.origin?.sourceFingerprint
            // A single key from another fingerprint rejects the whole export. A key with no origin
            // is accepted.
            if (origFp != null && origFp != masterFingerprint) throw IllegalArgumentException("key from another device")
            when {
                k.isSecp256k1 && k.chainCode != null -> secp += ExtendedPublicKey(k.keyData, k.chainCode, path)
                // A secp256k1 key without a chain code cannot be derived from, so it is checked as
                // a curve point and kept only at its exact path.
                k.isSecp256k1 -> { require(Crypto.isValidPoint(k.keyData)) { "bad key" }; bare[path] = k.keyData }
                // A non-secp key with a chain code is treated as Ed25519. Without a chain code it
                // falls through to the exact-path map unchecked.
                k.chainCode != null -> ed += Ed25519ExtendedPublicKey(k.keyData, k.chainCode, path)
                else -> bare[path] = k.keyData
            }
        }
        // Throws when filtering left nothing, for example when an export holds only master keys or
        // keys without paths.
        require(secp.isNotEmpty() || ed.isNotEmpty() || bare.isNotEmpty()) { "export has no usable keys" }
        return QrKeyBundle(masterFingerprint, secp, ed, bare)
    }

    /**
     * Keystone Cardano account keys (32-byte key data with a chain code at depth 3 under 1852H) are rebuilt with key
     * data and chain code exchanged when the firmware version is at most [KEYSTONE_ADA_SWAP_VERIFIED_THROUGH]; if the
     * version is missing, unreadable or newer the key is skipped (null). All other keys are returned unchanged.
     */
    private fun keystoneCardanoFix(multi: CryptoMultiAccounts, key: CryptoHdKey): CryptoHdKey? {
        // Any failing check means the key is not a Keystone Cardano account key, so it is returned
        // unchanged. 0x8000_0000 + 1852 = 2147485500, the hardened index 1852H.
        if (key.keyData.size != 32
            || key.chainCode == null
            || key.path?.depth != 3
            || key.path!!.indices[0] != 0x8000_0000L + 1852L
            || !(multi.device?.startsWith("Keystone") ?: false)
        ) return key
        // A missing version, or one with no "x.y.z" in it, also drops the key.
        val version = multi.version
            ?.let { parseVersion(it) }
            ?: return null
        // Newer firmware is unverified, so its Cardano keys are dropped rather than swapped. For
        // example, "3.1.3" compares as [3,1,3] against [3,1,2], giving 1, so the key is skipped.
        if (compareVersions(version, parseVersion(KEYSTONE_ADA_SWAP_VERIFIED_THROUGH)!!) > 0) return null
        return CryptoHdKey(
            key.chainCode!!,
            key.keyData,
            key.useInfo,
            key.origin,
            key.children,
            key.parentFingerprint,
            key.name,
            key.note,
            key.isMaster
        )
    }

    /** First "major.minor.patch" in [s] as three numbers, or null if there is none. */
    private fun parseVersion(s: String): List<Int>? =
        Regex("""(\d+)\.(\d+)\.(\d+)""").find(s)?.groupValues?.drop(1)?.map(String::toInt)

    /** Legacy single-signature configuration JSON, e.g. {"xfp":"5a688ad5","bip84":{"deriv":"m/84h/0h/0h","xpub":"zpub…"}, …}. */
    fun fromJson(json: String): Pair<QrKeyBundle?, String?> {
        val root = MiniJson.parse(json) as? Map<*, *> ?: return null to "This code is not an account export."
        val xfp = root["xfp"] as? String
            ?: return null to "Use your device's generic or Sparrow account export."  // not a known signer's legacy format
        // Reads the fingerprint as hex, so "5a688ad5" gives 1516800725. Non-hex text throws
        // NumberFormatException.
        val fingerprint = xfp.toLong(16)
        val secp = ArrayList<ExtendedPublicKey>()

        for ((key, value) in root) {
            if (key !is String || !key.startsWith("bip") || value !is Map<*, *>) continue
            val derivation = value["deriv"] as? String ?: continue
            val encoded = value["xpub"] as? String ?: continue
            val path = HdPath.parse(derivation)
            // Only account-level paths such as m/84h/0h/0h are kept. Any other depth is skipped.
            if (path.depth != 3) continue                  // single-signature only
            secp += ExtendedPublicKey.fromBase58(encoded, path)
        }
        if (secp.isEmpty()) return null to "This export has no single-signature account keys."
        return QrKeyBundle(fingerprint, secp, emptyList(), emptyMap()) to null
    }
}
