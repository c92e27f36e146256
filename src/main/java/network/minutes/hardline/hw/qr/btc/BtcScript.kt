/*
 * Turns an address string into the output script it pays to, and computes the signature hashes a
 * signer needs. forAddress tries the coin's bech32 prefix first and otherwise falls back to
 * base58, matching the version byte against the coin's P2PKH and P2SH values. bip143 builds a
 * P2WPKH input's preimage from hashes of all prevouts, sequences and outputs, while legacy hashes
 * a modified copy of the transaction. Both finish with a double SHA-256 and fix the hash type to
 * SIGHASH_ALL.
 */
package network.minutes.hardline.hw.qr.btc

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.qr.util.Base58
import network.minutes.hardline.hw.qr.util.Bech32
import network.minutes.hardline.hw.qr.util.Crypto

/**
 * Output script construction and sighash computation. Addresses can arrive
 * segwit (bech32), new-style P2SH (`3…`), or legacy base58.
 */
object BtcScript {
    /** Decodes [address] into an output script, validating the network prefix. */
    fun forAddress(c: BtcCoin, address: String): ByteArray {
        // Only addresses that start with the coin's human-readable part plus the separator "1"
        // take the segwit path; a coin without an hrp always goes to base58.
        if (c.hrp != null && address.lowercase().startsWith(c.hrp + "1")) {
            val (hrp, data, bech32m) = Bech32.decodeRaw(address)
            require(hrp == c.hrp) { "wrong network prefix" }
            val version = data[0]
            // Witness version 0 must carry the bech32 checksum, and every higher version bech32m.
            require((version == 0) == !bech32m) { "wrong bech32 variant for witness version" }
            // Regroups the 5-bit words after the version byte into 8-bit bytes, without padding.
            val program = Bech32.convertBits(data.copyOfRange(1, data.size), 5, 8, false)
                .map { it.toByte() }.toByteArray()
            require(version in 0..16 && program.size in 2..40) { "bad witness program" }
            require(version != 0 || program.size == 20 || program.size == 32) { "bad witness program" }
            // Versions 1 to 16 map to OP_1 to OP_16, so version 1 gives opcode 0x51; version 0
            // uses OP_0.
            val op = (if (version == 0) 0 else version + 0x50).toByte()
            // A v0 20-byte program becomes 0x00 0x14 followed by the 20 bytes, 22 bytes in all.
            return byteArrayOf(op, program.size.toByte()) + program
        }
        val p = Base58.btc.decodeCheck(address)
        require(p.size == 21) { "bad legacy address length" }
        // Masked to 0..255 so that version bytes above 127 still match the coin's integer
        // prefixes.
        val ver = p[0].toInt() and 0xFF
        val hash = p.copyOfRange(1, 21)
        return when (ver) {
            c.p2pkh -> p2pkh(hash)
            in c.p2sh -> byteArrayOf(
                0xA9.toByte(),
                20,
                *hash,
                0x87.toByte(),
            ) // HASH160 <hash160> EQUAL
            else -> throw IllegalArgumentException("address is not a ${c.displayName} address")
        }
    }
    /**
     * Pay-to-pubkey-hash: DUP HASH160 <20-byte hash> EQUALVERIFY CHECKSIG, 25 bytes in total.
     */
    fun p2pkh(pubKeyHash: ByteArray): ByteArray = byteArrayOf(
        0x76.toByte(), 0xA9.toByte(), 20,
        *pubKeyHash, 0x88.toByte(), 0xAC.toByte(),
    )
    fun p2wpkh(pubKeyHash: ByteArray): ByteArray =
        byteArrayOf(0x00, 20, *pubKeyHash)

    /**
     * BIP143 sighash for a v0 witness input (P2WPKH). The preimage commits to all
     * prevouts, all sequences, all outputs and the spent amount.
     */
    fun bip143(tx: BtcTransaction, i: Int, pub33: ByteArray, amount: Long): ByteArray {
        val prevouts = ByteArrayOutputStream()
        val sequences = ByteArrayOutputStream()
        for (txIn in tx.inputs) {
            // Transaction ids are held byte-reversed, so they are flipped back to wire order
            // before hashing.
            prevouts.write(txIn.prevHash.reversedArray())
            prevouts.write(BtcTransaction.le32(txIn.prevIndex))
            sequences.write(BtcTransaction.le32(txIn.sequence))
        }
        val outputs = ByteArrayOutputStream()
        for (o in tx.outputs) {
            outputs.write(BtcTransaction.le64(o.amount))
            outputs.write(BtcTransaction.varint(o.script.size.toLong()))
            outputs.write(o.script)
        }
        val txIn = tx.inputs[i]
        val pre = ByteArrayOutputStream()
        pre.write(BtcTransaction.le32(tx.version))
        pre.write(Crypto.dsha256(prevouts.toByteArray()))
        pre.write(Crypto.dsha256(sequences.toByteArray()))
        pre.write(txIn.prevHash.reversedArray())
        pre.write(BtcTransaction.le32(txIn.prevIndex))
        // For P2WPKH the scriptCode is the P2PKH script of the key's HASH160, not the witness
        // program itself.
        val script = p2pkh(Crypto.hash160(pub33))
        pre.write(BtcTransaction.varint(script.size.toLong()))
        pre.write(script)
        // The spent amount is committed here, so the caller must pass the exact value of the
        // output being spent.
        pre.write(BtcTransaction.le64(amount))
        pre.write(BtcTransaction.le32(txIn.sequence))
        pre.write(Crypto.dsha256(outputs.toByteArray()))
        pre.write(BtcTransaction.le32(tx.lockTime))
        pre.write(BtcTransaction.le32(1))        // SIGHASH_ALL
        return Crypto.dsha256(pre.toByteArray())
    }
    fun legacy(tx: BtcTransaction, inputIndex: Int, prevScript: ByteArray): ByteArray {
        // Substitute the spent script into the signed input, blank the others.
        val signedInputs = tx.inputs.mapIndexed { i, t ->
            TxIn(t.prevHash, t.prevIndex, if (i == inputIndex) prevScript else ByteArray(0),
                t.sequence)
        }
        val copy = BtcTransaction(tx.version, signedInputs, tx.outputs, tx.lockTime)
        // The four-byte hash type is appended after the legacy serialization, before double
        // hashing.
        return Crypto.dsha256(copy.serializeLegacy() + BtcTransaction.le32(1))   // SIGHASH_ALL
    }
    /** Pushes [b] with the right opcode for its length (direct, OP_PUSHDATA1, …). */
    fun push(b: ByteArray): ByteArray = when {
        // Example: a 72-byte signature gets the single prefix byte 0x48, while 100 bytes gets 0x4C
        // 0x64.
        b.size < 0x4C -> byteArrayOf(b.size.toByte()) + b
        b.size <= 0xFF -> byteArrayOf(0x4C, b.size.toByte()) + b
        else -> throw IllegalArgumentException("push too large")
    }
}
