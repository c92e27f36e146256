package network.minutes.hardline.hw.bitbox02.noise

import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Curve25519 keys as raw 32-byte arrays, for the Noise handshake. */
object X25519Keys {
    fun generatePrivate(random: SecureRandom): ByteArray = X25519PrivateKeyParameters(random).encoded

    fun publicOf(privateKey: ByteArray): ByteArray =
        X25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded

    /** The Diffie-Hellman shared secret of [privateKey] and [publicKey]. */
    fun agree(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val a = X25519Agreement()
        a.init(X25519PrivateKeyParameters(privateKey, 0))
        return ByteArray(a.agreementSize).also { a.calculateAgreement(X25519PublicKeyParameters(publicKey, 0), it, 0) }
    }
}
