package network.minutes.hardline.hlp

import network.minutes.hardline.crypto.Keccak
import network.minutes.hardline.crypto.Secp
import java.math.BigInteger
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Request authorisation (GridCaps.REQUEST_AUTH_V1): the K1 part of a credit link hands the grid
 * a link key, sealed to the grid's public key and signed by the billing key, so that later
 * requests from this phone can be checked against it. Also the HMAC and HKDF the stores use.
 *
 * K1 = "K1.<device>.<time>.<flags>.<sealed>.<sig>", where sealed is Base64url of
 * ephemeral pub33 ‖ AES-256-GCM(key) (additional data: the billing, device, flags and time), and
 * sig is Base64url of r ‖ s, the EIP-191 signature of [PendingK1.message] by the billing key.
 */
object RequestAuth {

    private val B64 = Base64.getUrlEncoder().withoutPadding()

    /** HMAC-SHA256 of [data] under [key]. */
    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    /** HKDF-SHA256 (RFC 5869): 32 bytes from [seed], with [info] as salt and [label] as info. */
    fun hkdf(seed: ByteArray, info: ByteArray, label: ByteArray): ByteArray =
        hmac(hmac(info, seed), label + byteArrayOf(1))

    /** The K1 waiting for its signature; [message] is the exact text signed with personal_sign. */
    class PendingK1(val billingNo0x: String, val device: String, val flags: String, val time: Long, val sealed: String) {
        val message: String
            get() = "CREDITHUB request key v1\n${billingNo0x.lowercase()}\n$device\n$flags\n$time\n$sealed"
    }

    /** Seals the link [key] to [gridPub] (33 bytes) with the [ephemeral] key and the 12-byte [iv]. */
    fun seal(
        gridPub: ByteArray, key: ByteArray, billing: String, device: String, flags: String,
        time: Long, ephemeral: BigInteger, iv: ByteArray,
    ): String {
        val shared = Secp.domain.curve.decodePoint(gridPub).multiply(ephemeral).normalize()
            .affineXCoord.encoded
        val aes = hkdf(shared, "K1 seal".toByteArray(), iv)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD("${billing.removePrefix("0x").lowercase()}|$device|$flags|$time".toByteArray())
        return B64.encodeToString(Secp.pubCompressed(ephemeral) + iv + c.doFinal(key))
    }

    /** The finished K1 from the billing key's signature (r, s) over [PendingK1.message]. */
    fun finishK1(p: PendingK1, r: BigInteger, s: BigInteger): String =
        "K1.${p.device}.${p.time}.${p.flags}.${p.sealed}." + B64.encodeToString(word(r) + word(s))

    /** Seals and signs in one step with the phone's billing key [priv]. */
    fun buildK1(
        priv: BigInteger, gridPub33: ByteArray, key: ByteArray, device: String, flags: String,
        time: Long, ephemeral: BigInteger, iv: ByteArray,
    ): String {
        val billing = Hlp.toHex(Secp.ethAddress(priv)).removePrefix("0x")
        val p = PendingK1(billing, device, flags, time, seal(gridPub33, key, billing, device, flags, time, ephemeral, iv))
        // EIP-191 personal_sign, as a hardware wallet signs [PendingK1.message].
        val m = p.message.toByteArray()
        val sig = Secp.sign(Keccak.k256(byteArrayOf(0x19) + "Ethereum Signed Message:\n${m.size}".toByteArray() + m), priv)
        return finishK1(p, sig.r, sig.s)
    }

    private fun word(v: BigInteger): ByteArray {
        val b = v.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else it }
        return ByteArray(32 - b.size) + b
    }
}
