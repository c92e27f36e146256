package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.core.CashAddr
import network.minutes.hardline.hw.trezor.util.Base58
import network.minutes.hardline.hw.trezor.util.Bech32
import network.minutes.hardline.hw.trezor.util.Crypto

/**
 * Bitcoin-family script and sighash helpers.
 */
internal object BtcScript {

    /** Converts a display CashAddr to the address handed to the device. Non-BCH addresses
     *  pass through unchanged. */
    fun deviceAddress(c: BtcCoinParams, address: String): String {
        // Every other chain returns the address exactly as given, without validating it.
        if (c != BtcCoinParams.BITCOINCASH) return address
        val d = CashAddr.decode(address)
        // Validate the address via forAddress; the resulting script is discarded.
        forAddress(c, address)
        // Only the low bit of the decoded type is kept; the hash is re-encoded unchanged.
        return CashAddr.encode(d.type and 1, d.hash)
    }

    /** Decode a destination address to the device's expected `script_pubkey` (OUTPUT script). */
    fun forAddress(c: BtcCoinParams, address: String): ByteArray {
        if (c == BtcCoinParams.BITCOINCASH) return CashAddr.deviceScript(address)

        // Bech32 (segwit v0/v1) — BTC/LTC.
        c.hrp?.let { hrp ->
            val a = address.lowercase()
            // The prefix test is case-insensitive; anything without "<hrp>1" falls through to
            // base58 decoding.
            if (a.startsWith("${hrp}1")) {
                val (h, data5, spec) = Bech32.decodeRaw(address)
                // The decoded prefix must equal the coin's prefix exactly, not just begin the
                // address.
                require(h == hrp) { "wrong network prefix" }
                val ver = data5[0].toInt()
                // Witness v0 must use Bech32, later versions Bech32m.
                require((ver == 0) == !spec) { "wrong bech32 variant for witness version" }
                // The version symbol is dropped and the rest is regrouped from 5-bit to 8-bit
                // values, e.g. 32 symbols give 160 bits, which is 20 bytes.
                val prog = Bech32.convertBits(data5.copyOfRange(1, data5.size), 5, 8, false)
                val progBytes = ByteArray(prog.size) { prog[it].toByte() }
                // Witness programs are 2..40 bytes; v0 allows only 20 or 32.
                require(ver in 0..16 && prog.size in 2..40 && (ver != 0 || prog.size == 20 || prog.size == 32)) { "bad witness program" }
                // Version 0 maps to OP_0 and versions 1..16 map to OP_1..OP_16, e.g. v1 gives
                // 0x51.
                val op = if (ver == 0) 0 else 0x50 + ver
                return byteArrayOf(op.toByte(), prog.size.toByte()) + progBytes
            }
        }

        // Legacy base58check — P2PKH (OP_DUP OP_HASH160) / P2SH (OP_HASH160 … OP_EQUAL).
        val payload = Base58.btc.decodeCheck(address)
        // One version byte plus a 20-byte hash160.
        require(payload.size == 21) { "bad legacy address length" }
        val version = payload[0].toInt() and 0xff
        val h160 = payload.copyOfRange(1, 21)
        return when {
            // This is tested before p2sh, so a version byte listed in both is treated as p2pkh.
            version == c.p2pkh -> p2pkh(h160)
            // Yields 23 bytes: OP_HASH160, a 20-byte push, then OP_EQUAL.
            version in c.p2sh -> byteArrayOf(0xa9.toByte(), 0x14) + h160 + byteArrayOf(0x87.toByte())
            else -> throw IllegalArgumentException("address is not a ${c.trezorName} address")
        }
    }

    /** p2pkh scriptPubKey from a 20-byte hash160. */
    fun p2pkh(pubKeyHash: ByteArray): ByteArray =
        byteArrayOf(0x76.toByte(), 0xa9.toByte(), 0x14) + pubKeyHash + byteArrayOf(0x88.toByte(), 0xac.toByte())

    /** p2wpkh scriptPubKey from a 20-byte hash160. */
    fun p2wpkh(pubKeyHash: ByteArray): ByteArray = byteArrayOf(0x00, 0x14) + pubKeyHash

    /** Splits a scriptSig into its data pushes (direct pushes and OP_PUSHDATA1 only),
     *  rejecting other opcodes and pushes that run past the end. */
    fun scriptSigPushes(ss: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var i = 0
        while (i < ss.size) {
            var n = ss[i].toInt() and 0xff; i++
            when {
                n in 1..75 -> Unit
                // OP_PUSHDATA1 takes its length from the next byte, so pushes can be 0..255 bytes.
                n == 76 -> { require(i < ss.size) { "bad push" }; n = ss[i].toInt() and 0xff; i++ }
                else -> throw IllegalArgumentException("unexpected opcode")
            }
            // A push longer than the remaining bytes is rejected instead of being truncated.
            require(i + n <= ss.size) { "bad push" }
            out.add(ss.copyOfRange(i, i + n)); i += n
        }
        return out
    }

    /** BIP-143 double-SHA256 sighash for an input whose scriptCode is p2pkh of the compressed key. */
    fun bip143(tx: ParsedTx, i: Int, pubKey: ByteArray, value: Long, hashtype: Int = 1): ByteArray {
        val prevouts = ByteArrayOutputStream(); val sequences = ByteArrayOutputStream(); val outputs = ByteArrayOutputStream()
        // Hashes are held in display order, so they are reversed back to wire order before
        // hashing.
        for (t in tx.inputs) { prevouts.write(t.prevHash.reversedArray()); prevouts.write(ParsedTx.le32(t.prevIndex)); sequences.write(ParsedTx.le32(t.sequence)) }
        for (o in tx.outputs) { outputs.write(ParsedTx.le64(o.amount)); outputs.write(ParsedTx.varint(o.script.size.toLong())); outputs.write(o.script) }
        // i must index an existing input; only this input's outpoint, amount and sequence are
        // committed.
        val ci = tx.inputs[i]
        val pre = ByteArrayOutputStream()
        pre.write(ParsedTx.le32(tx.version))
        pre.write(Crypto.dsha256(prevouts.toByteArray()))
        pre.write(Crypto.dsha256(sequences.toByteArray()))
        pre.write(ci.prevHash.reversedArray()); pre.write(ParsedTx.le32(ci.prevIndex))
        // The key is compressed before hashing, so a 65-byte key gives the same scriptCode as its
        // 33-byte form.
        val sc = p2pkh(Crypto.hash160(Crypto.compress(pubKey)))
        // The length prefix is a single byte, since p2pkh is always 25 bytes.
        pre.write(ParsedTx.varint(sc.size.toLong())); pre.write(sc)
        pre.write(ParsedTx.le64(value)); pre.write(ParsedTx.le32(ci.sequence))
        pre.write(Crypto.dsha256(outputs.toByteArray())); pre.write(ParsedTx.le32(tx.lockTime))
        pre.write(ParsedTx.le32(hashtype.toLong()))
        return Crypto.dsha256(pre.toByteArray())
    }

    /** Legacy pre-SegWit sighash: input[i] scriptSig → scriptPubKey, all others emptied. */
    fun legacy(tx: ParsedTx, i: Int, prevScript: ByteArray): ByteArray {
        // The input being signed carries prevScript and every other input gets an empty scriptSig.
        val ins = tx.inputs.mapIndexed { k, t -> ParsedTx.In(t.prevHash, t.prevIndex, if (k == i) prevScript else ByteArray(0), t.sequence) }
        val s = ParsedTx.serializeLegacy(tx.version, ins, tx.outputs, tx.lockTime)
        // The 4-byte little-endian hash type is appended before double hashing.
        return Crypto.dsha256(s + ParsedTx.le32(1)) // SIGHASH_ALL
    }
}
