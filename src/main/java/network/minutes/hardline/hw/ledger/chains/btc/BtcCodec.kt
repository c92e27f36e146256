/*
 * Builds Bitcoin transactions from a BtcPlan and checks what a device signed. It serializes the
 * unsigned form and computes each input's digest, in legacy or BIP-143 form according to
 * p.coin.bip143. assemble recomputes every digest and verifies the matching returned signature. It
 * then builds scriptSigs or a witness section and returns a SignedTx with the txid and the virtual
 * size. stripWitness and prevOut walk raw transaction bytes field by field, and checkPrevTx uses
 * prevOut to compare a supplied previous transaction with an input's txid, amount and script.
 */
package network.minutes.hardline.hw.ledger.chains.btc

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.EcdsaSig
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.util.Bytes

/** Pure Bitcoin transaction assembly — unsigned for the device, signed back from it. */
internal object BtcCodec {

    const val SIGHASH_ALL = 0x01
    const val SIGHASH_ALL_FORKID = 0x41

    /**
     * scriptSigs is indexed like p.ins, and a shorter list throws. The layout is version, inputs,
     * outputs and locktime, with no marker, flag or witness, so this is the stripped form that
     * txid and the legacy sighash are taken from.
     */
    fun serialize(p: BtcPlan, scriptSigs: List<ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(Bytes.le32(p.version.toLong()))
        out.write(Bytes.varint(p.ins.size.toLong()))
        p.ins.forEachIndexed { i, u ->
            out.write(outpoint(u.txid, u.vout))
            out.write(Bytes.varint(scriptSigs[i].size.toLong()))
            out.write(scriptSigs[i])
            out.write(Bytes.le32(u.sequence))
        }
        out.write(outputsBlob(p))
        out.write(Bytes.le32(p.locktime.toLong()))
        return out.toByteArray()
    }

    /** What the device must sign (legacy sighash). */
    fun legacySighash(p: BtcPlan, i: Int): ByteArray {
        // Only the input being signed carries its script, and every other input gets an empty
        // script. The 4-byte SIGHASH_ALL value is appended before the double SHA-256.
        val scriptSigs = p.ins.mapIndexed { j, u -> if (j == i) u.script else ByteArray(0) }
        return Hashes.dsha256(serialize(p, scriptSigs) + Bytes.le32(SIGHASH_ALL.toLong()))
    }

    /** BIP-143 sighash. */
    fun bip143(p: BtcPlan, i: Int): ByteArray {
        // The preimage holds the version, the hash of all outpoints, the hash of all sequences,
        // and this input's outpoint. Next come a length-prefixed P2PKH scriptCode built from
        // hash160 of the input's key, its 8-byte value and its sequence. It ends with the hash of
        // all outputs, the locktime and coin.sighash. The shared hashes are recomputed on every
        // call.
        val preimage = Bytes.le32(p.version.toLong()) +
            p.ins.fold(ByteArray(0)) { acc, u -> acc + outpoint(u.txid, u.vout) }.let(Hashes::dsha256) +
            p.ins.fold(ByteArray(0)) { acc, u -> acc + Bytes.le32(u.sequence) }.let(Hashes::dsha256) +
            outpoint(p.ins[i].txid, p.ins[i].vout) +
            Bytes.varint(p2pkhScript(Hashes.hash160(p.ins[i].pub)).size.toLong()) +
            p2pkhScript(Hashes.hash160(p.ins[i].pub)) +
            Bytes.le64(p.ins[i].value) +
            Bytes.le32(p.ins[i].sequence) +
            p.outs.fold(ByteArray(0)) { acc, o -> acc + txOut(o.value, o.script) }.let(Hashes::dsha256) +
            Bytes.le32(p.locktime.toLong()) +
            Bytes.le32(p.coin.sighash.toLong())
        return Hashes.dsha256(preimage)
    }

    /** Assemble a device-signed transaction, and verify every signature first. */
    fun assemble(p: BtcPlan, sigs: List<ByteArray>): SignedTx {
        // There must be one signature per input, in input order.
        require(sigs.size == p.ins.size)

        val compact = mutableListOf<EcdsaSig>()
        val der = mutableListOf<ByteArray>()
        sigs.forEachIndexed { i, raw ->
            if (raw.last().toInt() and 0xff != p.coin.sighash) {
                throw Ledger.mismatch("input $i: not signed with sighash type ${p.coin.sighash}")
            }
            val (r, s) = Secp256k1.parseDer(raw.copyOfRange(0, raw.size - 1))
            val digest = if (p.coin.bip143) bip143(p, i) else legacySighash(p, i)
            val q = p.ins[i].pub
            // The signature must verify against the locally recomputed digest and have a low S, or
            // the whole assembly fails.
            if (!Secp256k1.verify(digest, r, s, q) || !Secp256k1.isLowS(s)) {
                throw Ledger.mismatch("input $i: signature does not verify")
            }
            compact.add(EcdsaSig(r, s, Secp256k1.recId(digest, r, s, q)))
            // The DER is re-encoded from the parsed r and s rather than copied from the device
            // bytes, and the sighash byte is appended.
            der.add(Secp256k1.encodeDer(r, s) + byteArrayOf(p.coin.sighash.toByte()))
        }

        val scriptSigs = if (p.coin.segwit) {
            List(p.ins.size) { ByteArray(0) }
        } else {
            // Each scriptSig pushes the signature and then the public key. For segwit these stay
            // empty and the witness carries them.
            der.mapIndexed { i, sig -> push(sig) + push(p.ins[i].pub) }
        }
        val legacy = serialize(p, scriptSigs)

        val raw = if (!p.coin.segwit) legacy else {
            val w = ByteArrayOutputStream()
            w.write(Bytes.le32(p.version.toLong()))
            w.write(byteArrayOf(0, 1)) // marker, flag
            // This skips the 4 version bytes and the 4 locktime bytes of the legacy form. For
            // example, a 200-byte legacy transaction contributes bytes 4 to 195.
            w.write(legacy, 4, legacy.size - 8) // inputs + outputs
            der.forEachIndexed { i, sig ->
                val pub = p.ins[i].pub
                // Each witness holds two items: the signature and the public key.
                w.write(2)
                w.write(Bytes.varint(sig.size.toLong()))
                w.write(sig)
                w.write(Bytes.varint(pub.size.toLong()))
                w.write(pub)
            }
            w.write(Bytes.le32(p.locktime.toLong()))
            w.toByteArray()
        }

        // vsize counts the stripped tx with witness discounted to a quarter.
        val vsize = legacy.size * 3 + raw.size
        val vbytes = (vsize + 3) / 4
        // The txid comes from the stripped form, so witness bytes never change it.
        return SignedTx(p.coin.chain, raw, txid(legacy), compact, vbytes)
    }

    /** Checks a supplied previous transaction against the input's txid, amount and script. */
    fun checkPrevTx(u: BtcPlan.In) {
        // With no previous transaction supplied, nothing is checked.
        val prev = u.prevTx ?: return
        if (txid(prev) != u.txid) throw IllegalArgumentException("previous transaction does not match txid ${u.txid}")
        val (value, script) = prevOut(prev, u.vout)
        require(value == u.value) { "input ${u.txid}:${u.vout} amount differs from the previous transaction" }
        require(script.contentEquals(u.script)) {
            "input ${u.txid}:${u.vout} is not paid to this Ledger account (wrong path?)"
        }
    }

    /**
     * The display-order hex txid is reversed to internal byte order, and vout is added as 4 bytes
     * little-endian.
     */
    fun outpoint(txidDisplay: String, vout: Int) =
        Bytes.unhex(txidDisplay).reversedArray() + Bytes.le32(vout.toLong())

    fun outputsBlob(p: BtcPlan): ByteArray {
        var o = Bytes.varint(p.outs.size.toLong())
        p.outs.forEach { o += txOut(it.value, it.script) }
        return o
    }

    fun txOut(value: Long, script: ByteArray) = Bytes.le64(value) + Bytes.varint(script.size.toLong()) + script

    fun p2pkhScript(h: ByteArray) = byteArrayOf(0x76, 0xa9.toByte(), 0x14) + h + byteArrayOf(0x88.toByte(), 0xac.toByte())

    fun p2wpkhScript(h: ByteArray) = byteArrayOf(0x00, 0x14) + h

    /**
     * Data under 76 bytes gets a single length byte. Longer data uses 0x4c followed by one length
     * byte.
     */
    fun push(d: ByteArray) = if (d.size < 76) {
        byteArrayOf(d.size.toByte()) + d
    } else {
        byteArrayOf(0x4c, d.size.toByte()) + d
    }

    /**
     * The double hash is byte-reversed into display order, the inverse of outpoint.
     */
    fun txid(legacyRaw: ByteArray) = Bytes.hex(Hashes.dsha256(legacyRaw).reversedArray())

    /** Legacy (stripped) form of a segwit transaction with marker/flag bytes present. */
    fun stripWitness(raw: ByteArray): ByteArray {
        // The input is returned unchanged unless byte 4 is the 0 marker and byte 5 is the 1 flag.
        if (raw.size <= 6 || raw[4].toInt() != 0 || raw[5].toInt() != 1) return raw
        var off = 6
        val (nIn, ni) = Bytes.readVarint(raw, off)
        off += ni
        repeat(nIn.toInt()) {
            // Each input is a 36-byte outpoint, then a scriptSig length varint, the script and a
            // 4-byte sequence.
            off += 36
            val (len, n) = Bytes.readVarint(raw, off)
            off += n + len.toInt() + 4
        }
        val (nOut, no) = Bytes.readVarint(raw, off)
        off += no
        repeat(nOut.toInt()) {
            off += 8
            val (len, n) = Bytes.readVarint(raw, off)
            off += n + len.toInt()
        }
        val body = raw.copyOfRange(6, off)
        // This keeps the version, inputs and outputs, drops the witnesses, and takes the final 4
        // bytes as the locktime.
        return raw.copyOfRange(0, 4) + body + raw.copyOfRange(raw.size - 4, raw.size)
    }

    /** The funding output inside a serialized previous transaction. */
    fun prevOut(prev: ByteArray, vout: Int): Pair<Long, ByteArray> {
        // Reading starts directly after the 4-byte version with the input count.
        var off = 4
        val (nIn, ni) = Bytes.readVarint(prev, off)
        off += ni
        repeat(nIn.toInt()) {
            off += 36
            val (len, n) = Bytes.readVarint(prev, off)
            off += n + len.toInt() + 4
        }
        val (nOut, no) = Bytes.readVarint(prev, off)
        off += no
        repeat(nOut.toInt()) { i ->
            val v = Bytes.readLe64(prev, off).also { off += 8 }
            val (len, n) = Bytes.readVarint(prev, off)
            val pos = off + n
            // When vout is not below the output count, the loop finishes and the throw below runs.
            if (i == vout) return v to prev.copyOfRange(pos, pos + len.toInt())
            off = pos + len.toInt()
        }
        throw IllegalArgumentException("output $vout not in the previous transaction")
    }
}
