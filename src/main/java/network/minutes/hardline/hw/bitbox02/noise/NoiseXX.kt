package network.minutes.hardline.hw.bitbox02.noise

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The Noise XX handshake (`-> e`, `<- e, ee, s, es`, `-> s, se`) over 25519, ChaChaPoly and
 * SHA-256, with an empty prologue and empty payloads. [s] is this side's static private key.
 * Malformed or unauthentic messages throw IllegalArgumentException.
 */
class NoiseXX(
    private val initiator: Boolean,
    private val s: ByteArray,
    protocolName: ByteArray,
    private val random: SecureRandom,
) {
    private var h: ByteArray =
        if (protocolName.size <= 32) protocolName.copyOf(32) else sha256(protocolName)
    private var ck: ByteArray = h.copyOf()
    private var k: CipherState? = null
    private var e: ByteArray? = null
    private var re: ByteArray? = null
    private var step = 0

    /** The other side's static public key, once its message has carried it. */
    var remoteStatic: ByteArray? = null
        private set

    init {
        mixHash(ByteArray(0)) // the empty prologue
    }

    /** The next handshake message of this side. */
    fun writeMessage(): ByteArray {
        require(step < 3 && (step % 2 == 0) == initiator) { "not this side's turn" }
        var out = ByteArray(0)
        for (token in PATTERN[step++]) out += when (token) {
            "e" -> X25519Keys.generatePrivate(random).let { e = it; X25519Keys.publicOf(it) }.also { mixHash(it) }
            "s" -> encryptAndHash(X25519Keys.publicOf(s))
            else -> { dh(token); ByteArray(0) }
        }
        return out + encryptAndHash(ByteArray(0))
    }

    /** Takes the other side's next handshake message and returns its payload. */
    fun readMessage(message: ByteArray): ByteArray {
        require(step < 3 && (step % 2 == 1) == initiator) { "not the other side's turn" }
        var off = 0
        fun take(n: Int): ByteArray {
            require(off + n <= message.size) { "short handshake message" }
            return message.copyOfRange(off, off + n).also { off += n }
        }
        for (token in PATTERN[step++]) when (token) {
            "e" -> re = take(32).also { mixHash(it) }
            "s" -> remoteStatic = decryptAndHash(take(if (k == null) 32 else 48))
            else -> dh(token)
        }
        return decryptAndHash(take(message.size - off))
    }

    fun handshakeHash(): ByteArray = h.copyOf()

    /** The two transport ciphers: the initiator sends with the first, the responder with the second. */
    fun split(): Pair<CipherState, CipherState> {
        require(step == 3) { "handshake not finished" }
        val (k1, k2) = hkdf(ByteArray(0))
        return CipherState(k1) to CipherState(k2)
    }

    // ee: both ephemerals; es: the initiator's ephemeral and the responder's static; se: the reverse.
    private fun dh(token: String) {
        val mineIsStatic = if (initiator) token == "se" else token == "es"
        val theirsIsStatic = if (initiator) token == "es" else token == "se"
        val mine = if (mineIsStatic) s else e
        val theirs = if (theirsIsStatic) remoteStatic else re
        val (newCk, key) = hkdf(X25519Keys.agree(mine!!, requireNotNull(theirs) { "missing key" }))
        ck = newCk
        k = CipherState(key)
    }

    private fun encryptAndHash(p: ByteArray): ByteArray = (k?.encrypt(p, h) ?: p).also { mixHash(it) }

    private fun decryptAndHash(c: ByteArray): ByteArray = (k?.decrypt(c, h) ?: c).also { mixHash(c) }

    private fun mixHash(data: ByteArray) {
        h = sha256(h + data)
    }

    private fun hkdf(ikm: ByteArray): Pair<ByteArray, ByteArray> {
        val temp = hmac(ck, ikm)
        val out1 = hmac(temp, byteArrayOf(1))
        return out1 to hmac(temp, out1 + byteArrayOf(2))
    }

    private companion object {
        val PATTERN = listOf(listOf("e"), listOf("e", "ee", "s", "es"), listOf("s", "se"))

        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
    }
}
