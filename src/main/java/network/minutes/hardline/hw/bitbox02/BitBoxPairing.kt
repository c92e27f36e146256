package network.minutes.hardline.hw.bitbox02

/**
 * The 32-byte static key of this app plus the static public keys of the BitBox02s it has paired with.
 *
 * @property appStaticPrivateKey this app's BitBox02 noise static private key (32 bytes).
 * @property deviceStaticPublicKeys static public keys of paired BitBox02s (32 bytes each), so the app
 *   can recognize a device it has paired with before.
 */
class BitBoxPairing(
    appStaticPrivateKey: ByteArray,
    deviceStaticPublicKeys: List<ByteArray>,
) {
    /**
     * The key is copied, so later changes to the caller's array don't reach the stored key.
     */
    val appStaticPrivateKey: ByteArray = appStaticPrivateKey.copyOf()

    /** The public keys of paired BitBox02s. Defensively copied. */
    val deviceStaticPublicKeys: List<ByteArray> = deviceStaticPublicKeys.map { it.copyOf() }

    init {
        // The size checks run on the copies, so a failure throws IllegalArgumentException before
        // any instance exists.
        require(this.appStaticPrivateKey.size == 32) { "app static key must be 32 bytes" }
        require(this.deviceStaticPublicKeys.all { it.size == 32 }) {
            "device static keys must be 32 bytes"
        }
    }

    /** True if [deviceKey] is a BitBox we've already paired with. */
    fun knows(deviceKey: ByteArray): Boolean =
        deviceStaticPublicKeys.any { it.contentEquals(deviceKey) }

    /** A pairing for the same app key that also remembers [deviceKey] (no-op if already known). */
    fun withDevice(deviceKey: ByteArray): BitBoxPairing {
        // Keys are matched by content, so the same key in a different array is not added twice.
        if (knows(deviceKey)) return this
        // This instance is left unchanged. The constructor copies and size-checks deviceKey, so a
        // key that isn't 32 bytes throws here.
        return BitBoxPairing(appStaticPrivateKey, deviceStaticPublicKeys + listOf(deviceKey))
    }

    /**
     * The app key is masked so that logging a pairing never prints its bytes.
     */
    override fun toString(): String =
        "BitBoxPairing(app key ****, ${deviceStaticPublicKeys.size} paired device(s))"
}
