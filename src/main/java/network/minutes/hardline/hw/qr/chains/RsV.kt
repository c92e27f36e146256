package network.minutes.hardline.hw.qr.chains

import java.math.BigInteger

/** A raw `r ‖ s ‖ v` signature split into its parts. */
internal class RsV(sig: ByteArray) {
    /**
     * Needs at least 64 bytes. v is every byte after 64, unsigned; with exactly 64 it is zero.
     */
    val r = BigInteger(1, sig.copyOfRange(0, 32))
    val s = BigInteger(1, sig.copyOfRange(32, 64))
    val v: BigInteger = if (sig.size > 64) BigInteger(1, sig.copyOfRange(64, sig.size)) else BigInteger.ZERO
}

/** The 32-byte big-endian form, through the package's Java helper. */
internal fun BigInteger.be32(): ByteArray = QrChainsKt.be32(this)
