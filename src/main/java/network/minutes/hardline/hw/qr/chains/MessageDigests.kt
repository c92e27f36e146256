package network.minutes.hardline.hw.qr.chains

import network.minutes.hardline.hw.qr.btc.BtcTransaction
import network.minutes.hardline.hw.qr.util.Crypto

/** Per-chain signing-digest functions. */
object MessageDigests {

    private fun varstr(b: ByteArray): ByteArray = BtcTransaction.varint(b.size) + b

    /** BIP-137 message digest: double SHA-256 over the length-prefixed prefix and message. */
    fun bip137(coin: String, msg: ByteArray): ByteArray =
        Crypto.dsha256(varstr("$coin Signed Message:\n".toByteArray()) + varstr(msg))

    /** EIP-191 personal_sign. */
    fun eip191(msg: ByteArray): ByteArray =
        Crypto.keccak("\u0019Ethereum Signed Message:\n${msg.size}".toByteArray() + msg)

    /** TRON flavour of personal_sign — prefix differs from EVM in
     *  the chain-name token. */
    fun tip191(msg: ByteArray): ByteArray =
        Crypto.keccak("\u0019TRON Signed Message:\n${msg.size}".toByteArray() + msg)

    /** Solana off-chain message, format v0. */
    fun solanaOffchainV0(pub: ByteArray, msg: ByteArray): ByteArray {
        require(pub.size == 32) { "solana public key" }
        // The length is written in two bytes below, so 65535 is the largest message; an empty
        // message is rejected.
        require(msg.isNotEmpty() && msg.size <= 65535) { "message length" }
        // Header v0 — domain \xff "solana offchain" + version byte 0.
        // Format byte is 0 if every byte is printable ASCII, else 1; a message over 1232 bytes
        // takes format 2, the only one that allows that length.
        val isAscii = msg.all { it.toInt().and(0xff).let { b -> b in 0x20..0x7e } }
        // The whole serialized message is returned unhashed.
        val header = byteArrayOf(0xff.toByte()) + "solana offchain".toByteArray(Charsets.US_ASCII) +
            byteArrayOf(0)                       // version 0
        val formatAndLeaf = ByteArray(32) +      // 32 zero bytes
            byteArrayOf((if (msg.size > 1232) 2 else if (isAscii) 0 else 1).toByte(), 1) + pub + // signer count 1, then the key
        byteArrayOf((msg.size and 0xff).toByte(), ((msg.size ushr 8) and 0xff).toByte()) + msg
        return header + formatAndLeaf
    }
}
