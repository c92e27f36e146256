package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.CardanoOutput
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.Bytes

/**
 * The Cardano app on a Ledger device: base addresses, public keys and
 * transaction signing.
 */
class CardanoApp(private val t: Transport) {

    private val app = "Cardano ADA"

    // ---- getAccount -----------------------------------------------------

    /**
     * Reads the base address and public key for `path`, checks that the
     * address's payment part is the key's hash, and optionally shows the
     * address on the device.
     */
    @Throws(HardwareWalletException.InvalidData::class, HardwareWalletException.SignatureMismatch::class)
    fun getAccount(path: HdPath, display: Boolean): HwAccount {
        // Only five-level paths under the hardened purpose 1852 are accepted; the other indices
        // are not checked here. stakePath also relies on there being at least three indices.
        if (path.depth != 5 || path.indices[0] != 0x8000073CL /* 1852' */) {
            throw HardwareWalletException.InvalidData(Ledger.V, "Cardano paths are m/1852'/1815'/a'/0/i")
        }
        val raw = addressBytes(path)
        val pub = publicKey(path)
        // Byte 0 is the address header. Bytes 1 to 28 hold the payment part: 224 bits / 8 = 28
        // bytes, the same length as a 224-bit BLAKE2b hash of the key.
        if (!raw.copyOfRange(1, 29).contentEquals(Hashes.blake2b(pub, 224))) {
            throw Ledger.mismatch("Cardano address and key disagree")
        }
        if (display) {
            // This runs only after the key check passes. It always uses network 1, and the
            // device's reply is ignored.
            call(INS_DERIVE_ADDRESS, P1_DISPLAY, 0, baseParams(path, stakePath(path), 1))
        }
        return HwAccount(HwChain.CARDANO, path, Bech32.encode("addr", Bech32.convertBits(raw, 8, 5, true)), pub)
    }

    /** The raw address bytes, for callers that need them shown flat. */
    fun addressBytes(payment: HdPath, networkId: Int = 1): ByteArray =
        call(INS_DERIVE_ADDRESS, P1_RETURN, 0, baseParams(payment, stakePath(payment), networkId))

    /**
     * The layout is the address type, one network byte, the payment path, the staking marker, then
     * the stake path.
     */
    private fun baseParams(payment: HdPath, stake: HdPath, networkId: Int): ByteArray =
        byteArrayOf(ADDR_BASE_KEY_KEY, networkId.toByte()) + payment.ledgerBytes() +
            byteArrayOf(STAKING_KEY_PATH) + stake.ledgerBytes()

    // ---- publicKey ------------------------------------------------------

    /** The public key for `path`: the first 32 bytes of the device's reply. */
    fun publicKey(path: HdPath): ByteArray =
        call(INS_GET_PUBLIC_KEY, 0, 0, path.ledgerBytes()).copyOf(32)

    // ---- signTransaction ------------------------------------------------

    /**
     * Sign a transaction: the body is built and hashed here, streamed to the
     * device, and the device's body hash and every witness are checked before
     * the signed transaction is assembled.
     */
    fun sign(tx: UnsignedTx.Cardano): network.minutes.hardline.hw.core.SignedTx {
        // ---- output addresses ----
        // Change outputs take the address the device derives for their paths.
        val outAddrs = tx.outputs.map { o ->
            o.address?.let { decodeAddress(it) }
                ?: call(INS_DERIVE_ADDRESS, P1_RETURN, 0, baseParams(o.changePaymentPath!!, o.changeStakePath!!, tx.networkId))
        }

        // ---- transaction body ----
        val e = Cbor()
        // The keys are written in ascending order (0 inputs, 1 outputs, 2 fee, 3 ttl). These exact
        // bytes are hashed and later embedded unchanged, so they must match the body hash the
        // device returns.
        e.map(4)
        e.uint(0); e.array(tx.inputs.size.toLong())
        tx.inputs.forEach { e.array(2); e.bytes(Bytes.unhex(it.txHash)); e.uint(it.index.toLong()) }
        e.uint(1); e.array(tx.outputs.size.toLong())
        tx.outputs.forEachIndexed { i, o -> e.array(2); e.bytes(outAddrs[i]); e.uint(o.lovelace) }
        e.uint(2); e.uint(tx.feeLovelace)
        e.uint(3); e.uint(tx.ttl)
        val txBody = e.out()
        val body = Hashes.blake2b(txBody, 256)

        // ---- device raw input/output section ----
        val bo = java.io.ByteArrayOutputStream()
        // Each input takes 36 bytes: a 32-byte hash and a 4-byte index.
        tx.inputs.forEach {
            val hash = Bytes.unhex(it.txHash)
            require(hash.size == 32)
            bo.write(hash); bo.write(Bytes.be32(it.index))
        }
        // Each output is prefixed with its 2-byte length.
        tx.outputs.forEach { bo.write(outputData(it, tx.networkId).let { d -> Bytes.be16(d.size) + d }) }
        bo.write(Bytes.be64(tx.feeLovelace))
        bo.write(Bytes.be64(tx.ttl))
        val io = bo.toByteArray()

        // ---- distinct input paths, in input order ----
        val paths = tx.inputs.map { it.path }.distinct()

        // The field order and widths form the init message layout. Each single-byte write keeps
        // only the low 8 bits of its Int.
        val tp = java.io.ByteArrayOutputStream().apply {
            write(Bytes.be64(0))
            write(tx.networkId)                                       // one byte
            write(Bytes.be32(tx.protocolMagic))
            write(SIGNING_MODE_ORDINARY.toInt())
            write(Bytes.be16(tx.inputs.size))
            write(Bytes.be16(tx.outputs.size))
            write(2)
            write(Bytes.be16(0)); write(Bytes.be16(0))
            write(NO.toInt()); write(NO.toInt()); write(Bytes.be16(0))
            write(NO.toInt()); write(Bytes.be16(0))
            write(Bytes.be16(0))
            write(NO.toInt()); write(NO.toInt()); write(NO.toInt())
            write(Bytes.be16(0)); write(Bytes.be16(0))
            write(NO.toInt()); write(NO.toInt())
            write(Bytes.be16(paths.size))                             // distinct spending paths
            write(Bytes.be16(io.size))                                // length of the input/output section
        }.toByteArray()
        call(INS_SIGN_TX, P1_INIT, 0, tp)

        // ---- input/output section in 250-byte chunks; the last one asks for confirmation ----
        val chunks = Bytes.chunks(io, 250)
        // Only the last reply is kept; its first 32 bytes are the device's body hash.
        var ins = ByteArray(0)
        chunks.forEachIndexed { i, c ->
            val last = i == chunks.size - 1
            ins = call(INS_SIGN_TX, if (last) P1_CONFIRM else P1_CHUNK, 0, c)
        }
        // copyOf pads a short reply with zeros, so a short reply fails the comparison instead of
        // throwing.
        val gotBody = ins.copyOf(32)
        if (!gotBody.contentEquals(body)) throw Ledger.mismatch("Cardano body hash differs from the phone's body")

        // ---- witnesses: one signature per distinct path, checked against the body hash ----
        val wits = paths.map { p ->
            val sig = call(INS_SIGN_TX, P1_WITNESS, 0, p.ledgerBytes())
            val pub = publicKey(p)
            Ed25519.check("Cardano", pub, body, sig)
            pub to sig
        }

        val e2 = Cbor()
        // The body is inserted raw so the signed transaction hashes to exactly `body`.
        e2.array(4); e2.raw(txBody)
        e2.map(1); e2.uint(0); e2.array(wits.size.toLong())
        wits.forEach { (pub, sig) -> e2.array(2); e2.bytes(pub); e2.bytes(sig) }
        e2.raw(byteArrayOf(0xF5.toByte()))          // isValid: true
        e2.raw(byteArrayOf(0xF6.toByte()))          // auxiliary_data: null
        return SignedTx(HwChain.CARDANO, e2.out(), Bytes.hex(body))
    }

    // ---- helpers --------------------------------------------------------

    private fun call(ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray {
        val r = Apdu.send(t, CLA, ins, p1, p2, data)
        if (!r.ok) {
            // Status words not listed here are turned into errors by Ledger.error.
            throw when (r.sw) {
                // The app's security policy refused the path.
                0x6982 -> HardwareWalletException.InvalidData(Ledger.V, "Cardano path refused by the app's security policy")
                0x6E04 -> HardwareWalletException.Busy(Ledger.V)
                else -> Ledger.error(r.sw, app)
            }
        }
        return r.data
    }

    private fun decodeAddress(s: String): ByteArray {
        val (hrp, five) = Bech32.decode(s)
        // Both mainnet and testnet prefixes are accepted.
        require(hrp == "addr" || hrp == "addr_test") { "not a Cardano address" }
        val five8 = five.map { (it.toInt() and 0xFF).toByte() }.toByteArray()
        // The 5-bit groups are regrouped into bytes with no padding added.
        return Bech32.convertBits(five8, 5, 8, false).map { it.toByte() }.toByteArray()
    }

    /** One output as the device's input/output section carries it. */
    private fun outputData(out: CardanoOutput, networkId: Int): ByteArray {
        // A third-party output carries its tag, a 2-byte length and the address. A device-owned
        // output carries its tag and the base address parameters.
        val dest = out.address?.let { a ->
            decodeAddress(a).let { byteArrayOf(DEST_THIRD_PARTY) + Bytes.be16(it.size) + it }
        } ?: (byteArrayOf(DEST_DEVICE_OWNED) + baseParams(out.changePaymentPath!!, out.changeStakePath!!, networkId))
        // The amount is 8 bytes big-endian, followed by fixed trailing fields.
        return dest + Bytes.be64(out.lovelace) + byteArrayOf(0, 1, 1) + Bytes.be16(0)
    }

    /**
     * The stake key path a payment path defaults to: its first three indices
     * followed by `2/0`.
     */
    fun stakePath(payment: HdPath): HdPath = HdPath(payment.indices.copyOfRange(0, 3) + longArrayOf(2, 0))

    companion object {
        const val CLA = 0xD7
        const val INS_GET_PUBLIC_KEY = 0x10
        const val INS_DERIVE_ADDRESS = 0x11
        const val INS_SIGN_TX = 0x21
        const val P1_RETURN = 0x01
        const val P1_DISPLAY = 0x02
        const val P1_INIT = 0x10
        const val P1_CHUNK = 0x11
        const val P1_CONFIRM = 0x12
        const val P1_WITNESS = 0x0F
        const val ADDR_BASE_KEY_KEY: Byte = 0x00
        const val STAKING_KEY_PATH: Byte = 0x22
        const val DEST_THIRD_PARTY: Byte = 0x01
        const val DEST_DEVICE_OWNED: Byte = 0x02
        const val SIGNING_MODE_ORDINARY: Byte = 0x03
        const val FORMAT_ARRAY_LEGACY: Byte = 0x00
        const val NO: Byte = 0x01
        const val YES: Byte = 0x02
    }

    // ---- CBOR encoder (definite-length, shortest form) ------------------

    class Cbor {
        private val b = java.io.ByteArrayOutputStream()
        private fun head(major: Int, v: Long) {
            // Only unsigned heads are written, so a negative value throws.
            require(v >= 0)
            val m = major shl 5
            // For example, uint(500) needs two bytes after the head: 0x19, 0x01, 0xF4.
            when {
                v < 24 -> b.write(m or v.toInt())
                v < 0x100 -> { b.write(m or 24); b.write(v.toInt()) }
                v < 0x1_0000 -> { b.write(m or 25); b.write(Bytes.be16(v.toInt())) }
                v < 0x1_0000_0000L -> { b.write(m or 26); b.write(Bytes.be32(v)) }
                else -> { b.write(m or 27); b.write(Bytes.be64(v)) }
            }
        }
        fun uint(v: Long) = head(0, v)
        fun array(n: Long) = head(4, n)
        fun map(n: Long) = head(5, n)
        fun bytes(v: ByteArray) { head(2, v.size.toLong()); b.write(v) }
        /**
         * No head is written, so the caller must pass complete CBOR.
         */
        fun raw(v: ByteArray) { b.write(v) }
        fun out(): ByteArray = b.toByteArray()
    }
}
