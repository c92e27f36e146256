package network.minutes.hardline.hlp

import org.bouncycastle.math.ec.rfc8032.Ed25519

/** Ed25519 verifier for the signed dial plan (DP3). A signature covers the domain prefix, the
 *  payload and the body; the production public key is pinned here. */
object DialPlanSig {

    /** Length of the Ed25519 signature trailing a signed blob. */
    const val SIG_LEN = 64

    /** Production verification key (hex). */
    const val PUB_PROD = "bd009f31756d97f8b1f2dddaa8f8ffbc8d50588ef930396eda4bc05463d8ecba"

    /** Domain prefix binding signatures to the dial plan. */
    private const val DOMAIN = "TELRPC-DP3\n"

    /**
     * The payload is newline-terminated and digits only, so the bytes where the domain, payload
     * and body meet are unambiguous in the signed message.
     */
    @JvmStatic
    fun message(payload: String, body: ByteArray): ByteArray =
        (DOMAIN + payload + "\n").toByteArray(Charsets.US_ASCII) + body

    /** Verify `[body ‖ sig]` against `pub` for a numeric `payload`; return the body or null. */
    @JvmStatic
    fun verify(pub: ByteArray, payload: String, blob: ByteArray): ByteArray? = try {
        // Requires a 32-byte key and at least one body byte before the 64-byte signature. A
        // digit-only payload cannot contain the newline separator.
        if (pub.size != 32 || blob.size <= SIG_LEN || payload.isEmpty() || !payload.all { it in '0'..'9' }) null else {
            val body = blob.copyOfRange(0, blob.size - SIG_LEN)
            val msg = message(payload, body)
            // The signature is read in place from the last 64 bytes of the blob. Any exception
            // thrown here yields null.
            if (Ed25519.verify(blob, blob.size - SIG_LEN, pub, 0, msg, 0, msg.size)) body else null
        }
    } catch (_: Throwable) { null }

    @JvmStatic
    fun verifyProd(payload: String, blob: ByteArray): ByteArray? =
        verify(Hlp.hex(PUB_PROD), payload, blob)
}
