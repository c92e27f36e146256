package network.minutes.hardline.hw.qr.ada

import network.minutes.hardline.hw.core.CardanoOutput
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.util.Bech32
import network.minutes.hardline.hw.qr.util.Crypto
import network.minutes.hardline.hw.qr.util.Hex

/**
 * Cardano transaction encoding: the transaction body as a CBOR map keyed 0/1/2/3, the unsigned
 * and signed transaction envelopes, and Shelley base addresses. An output without an address of
 * its own takes its address bytes from the caller.
 */
object Cardano {

    /** The body with an empty witness set, is_valid true and metadata null. */
    fun unsignedTx(body: ByteArray): ByteArray =
        byteArrayOf(0x84.toByte()) + body + byteArrayOf(0xa0.toByte(), 0xf5.toByte(), 0xf6.toByte())

    /** The 32-byte transaction id: blake2b-256 of the body bytes. */
    fun bodyHash(body: ByteArray): ByteArray = Crypto.blake2b(body, 256)

    /** blake2b-224 of a 32-byte Ed25519 public key: the payment and stake credential hashes. */
    fun keyHash(pub: ByteArray): ByteArray = Crypto.blake2b(pub, 224)

    /**
     * A base address built from a payment and a stake public key. The header byte is
     * `0b0000 | network`: type 0 (key/key), and the network nibble is 1 for the mainnet `addr`
     * prefix and 0 for the `addr_test` one.
     */
    fun baseAddress(paymentPub: ByteArray, stakePub: ByteArray, network: Int = 1): ByteArray =
        byteArrayOf((network and 0xF).toByte()) + keyHash(paymentPub) + keyHash(stakePub)

    /**
     * The Bech32 rendering of a Cardano [address]: `addr` when the network nibble is 1,
     * `addr_test` otherwise.
     */
    fun bech32(address: ByteArray): String =
        Bech32.encodeBytes(if (address[0].toInt() and 0xF == 1) "addr" else "addr_test", address)

    /**
     * The transaction body: keys 0 (inputs), 1 (outputs), 2 (fee), 3 (ttl). An output without an
     * address gets its address bytes from [changeAddress].
     */
    fun body(tx: UnsignedTx.Cardano, changeAddress: (CardanoOutput) -> ByteArray): ByteArray = Cbor.intMap(
        0L to Cbor.array(tx.inputs.map { Cbor.array(Cbor.bytes(Hex.dec(it.txHash)), Cbor.uint(it.index)) }),
        1L to Cbor.array(tx.outputs.map { o ->
            val raw = if (o.address != null) addressBytes(o.address!!) else changeAddress(o)
            // Each output is a two-element array of address bytes and a lovelace amount. There is
            // no multi-asset value, and the address bytes are written exactly as decoded or
            // supplied.
            Cbor.array(Cbor.bytes(raw), Cbor.uint(o.lovelace))
        }),
        2L to Cbor.uint(tx.feeLovelace),
        3L to Cbor.uint(tx.ttl),
    ).encode()

    /**
     * A signed transaction: the body, a witness set holding the (public key, signature) pairs
     * under key 0, is_valid true, metadata null.
     */
    fun signedTx(body: ByteArray, witnesses: List<Pair<ByteArray, ByteArray>>): ByteArray =
        byteArrayOf(0x84.toByte()) +
            body +
            Cbor.intMap(0L to Cbor.array(witnesses.map { Cbor.array(Cbor.bytes(it.first), Cbor.bytes(it.second)) })).encode() +
            byteArrayOf(0xf5.toByte(), 0xf6.toByte())

    /** Bech32 address to bare bytes. */
    fun addressBytes(bech32: String): ByteArray {
        // The hrp selects the network label, and bytes is the raw address, header byte included.
        val (hrp, bytes) = Bech32.decodeBytes(bech32)
        // Any other prefix, such as a stake address, throws IllegalArgumentException, which aborts
        // building the whole body.
        require(hrp == "addr" || hrp == "addr_test") { "not a Cardano address" }
        // A base address is 57 bytes: one header byte, then two 28-byte key hashes. bech32() picks
        // its prefix from the header's network nibble, not from this hrp.
        return bytes
    }
}
