package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.qr.ada.Cardano
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * CIP-8 message signing for Cardano addresses: builds the `Sig_structure` to be signed and emits
 * the COSE_Sign1 + COSE_Key proof.
 */
internal object Cip8 {

    /** The COSE_Sign1 `bstr` protected header: `{1: -8, "address": <address bytes>}`. */
    fun protectedHeader(address: String): ByteArray =
        Cbor.Map(listOf(
            Cbor.uint(1L) to Cbor.int(-8L),
            Cbor.text("address") to Cbor.bytes(Cardano.addressBytes(address)),
        )).encode()

    /** The `Sig_structure` bytes to be signed for [message] at [address]. */
    fun sigStructureFor(address: String, message: ByteArray): ByteArray =
        sigStructure(protectedHeader(address), message)

    /**
     * Verifies a CIP-8 proof: [publicKey] hashes to the address's key hash and the Ed25519
     * signature over the `Sig_structure` checks out.
     */
    fun verify(address: String, message: ByteArray, publicKey: ByteArray, signature: ByteArray): Boolean =
        try {
            // Any failure to parse the address lands in the catch below and reads as "does not
            // verify".
            val addrBytes = Cardano.addressBytes(address)
            // The cheap size checks run before hashing and Ed25519. Byte 0 of the address is the
            // header, so bytes 1 until 29 are the 28-byte payment key hash that the public key
            // must hash to.
            publicKey.size == 32 && signature.size == 64 && addrBytes.size >= 29 &&
                Cardano.keyHash(publicKey).contentEquals(addrBytes.copyOfRange(1, 29)) &&
                Crypto.ed25519Verify(publicKey, sigStructureFor(address, message), signature)
        } catch (_: Exception) {
            // Every exception becomes false, so proof() reports any bad input through its own
            // require message.
            false
        }

    /** The `Sig_structure` = `["Signature1", protected, h'', payload]`. */
    fun sigStructure(`protected`: ByteArray, payload: ByteArray): ByteArray =
        Cbor.array(Cbor.text("Signature1"), Cbor.bytes(`protected`), Cbor.bytes(ByteArray(0)), Cbor.bytes(payload)).encode()

    /**
     * The detached COSE_Sign1: `[protected, {"hashed": false}, null, signature]`.
     */
    fun coseSign1Detached(`protected`: ByteArray, signature: ByteArray): ByteArray {
        require(signature.size == 64) { "Ed25519 signature must be 64 bytes" }
        return Cbor.array(
            Cbor.bytes(`protected`),
            Cbor.Map(listOf(Cbor.text("hashed") to Cbor.bool(false))),
            Cbor.Null,
            Cbor.bytes(signature),
        ).encode()
    }

    /**
     * The COSE_Key: `{1: OKP, 3: EdDSA(-8), -1: crv6 Ed25519, -2: <32B pubkey>}`.
     */
    fun coseKey(publicKey: ByteArray): ByteArray {
        require(publicKey.size == 32) { "Ed25519 public key must be 32 bytes" }
        return Cbor.Map(
            listOf(
                Cbor.uint(1L) to Cbor.uint(1L), // kty: OKP
                Cbor.uint(3L) to Cbor.int(-8L), // alg: EdDSA
                Cbor.int(-1L) to Cbor.uint(6L), // crv: Ed25519
                Cbor.int(-2L) to Cbor.bytes(publicKey),
            )
        ).encode()
    }

    /**
     * A CIP-8 proof for [address]: the COSE_Sign1 then the COSE_Key, concatenated. Throws
     * [IllegalArgumentException] if [signature] does not verify against [publicKey] at [address].
     */
    fun proof(address: String, message: ByteArray, publicKey: ByteArray, signature: ByteArray): ByteArray {
        // A proof is never emitted for a signature that fails against this address and message;
        // callers get IllegalArgumentException instead.
        require(verify(address, message, publicKey, signature)) { "CIP-8 signature does not verify for this address" }
        // The result is two CBOR items back to back, not wrapped in an array, so a reader decodes
        // the COSE_Sign1 first and then the COSE_Key. The header is rebuilt from the same address,
        // so it matches the signed Sig_structure.
        return coseSign1Detached(protectedHeader(address), signature) + coseKey(publicKey)
    }
}
