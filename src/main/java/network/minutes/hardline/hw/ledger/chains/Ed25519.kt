package network.minutes.hardline.hw.ledger.chains

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.ledger.Ledger
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Verifies device signatures against the host's own digest. */
object Ed25519 {
    /** Throws [Ledger.mismatch] unless `sig` is a valid Ed25519 signature of `msg` by `pub`. */
    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun check(what: String, pub: ByteArray, msg: ByteArray, sig: ByteArray) {
        // A signature that is not 64 bytes is rejected before it is verified.
        if (sig.size != 64 || !verify(pub, msg, sig)) throw Ledger.mismatch("$what signature does not verify")
    }

    /**
     * Malformed input makes the library throw, for example a key too short to read 32 bytes from
     * offset 0; that case returns false rather than propagating.
     */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = try {
        val v = Ed25519Signer()
        v.init(false, Ed25519PublicKeyParameters(pub, 0))
        v.update(msg, 0, msg.size)
        v.verifySignature(sig)
    } catch (_: Exception) {
        false
    }
}
