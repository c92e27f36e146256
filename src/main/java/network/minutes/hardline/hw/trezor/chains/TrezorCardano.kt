/*
 * Gets Cardano addresses and public keys from a Trezor, signs transactions there and assembles the
 * signed transaction CBOR. Before signing, sign fetches the key of each distinct signer path and
 * resolves every change output to raw address bytes. It then runs the device exchange in a fixed
 * order: init with counts, each input, each output, one witness request per signer, and two empty
 * host acks that return the body hash and end the exchange. Afterwards body() and the nested Cbor
 * writer re-encode the body locally, and the result is accepted only if the hashes and witnesses
 * check out.
 */
package network.minutes.hardline.hw.trezor.chains

import java.io.ByteArrayOutputStream
import network.minutes.hardline.hw.core.CardanoOutput
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwPaths
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.trezor.TrezorSession
import network.minutes.hardline.hw.trezor.proto.MsgType
import network.minutes.hardline.hw.trezor.proto.PbMessage
import network.minutes.hardline.hw.trezor.proto.PbWriter
import network.minutes.hardline.hw.trezor.util.Bech32
import network.minutes.hardline.hw.trezor.util.Crypto
import network.minutes.hardline.hw.trezor.util.Hex

/**
 * Cardano signing over a Trezor session.
 *
 * The device is sent each input and output in turn and returns per-signer
 * witnesses and the hash of the body it signed. The body is rebuilt locally
 * and its hash checked against the device's before the witnesses are accepted.
 */
class TrezorCardano(private val s: TrezorSession, private val derivationType: Int = 1) {
    /**
     * Vendor and chain tag every session call and every error raised here.
     */
    private val vendor = s.vendor
    private val chain = HwChain.CARDANO

    fun address(
        path: HdPath,
        display: Boolean,
        networkId: Int = 1,
        protocolMagic: Long = 764824073L,
    ): String {
        s.ensureCardano()
        // The stake path takes the account index from the third path element with the hardened bit
        // cleared, so 0x80000002 becomes 2; the path needs at least three indices.
        val stakePath = HwPaths.cardanoStake(path.indices[2].toLong() and 0x7fffffffL)
        // Field 2 asks the device to show the address, field 5 carries the payment and stake
        // paths, and field 6 carries the derivation type set on the class.
        val params = PbWriter()
            .bool(2, display)
            .uint(3, protocolMagic)
            .uint(4, networkId.toLong())
            .message(5, PbWriter()
                .uint(1, 0)
                .path(2, path.indices)
                .path(3, stakePath.indices))
            .uint(6, derivationType.toLong())
        // The reply's field 1 holds the address string; if it is missing, a DeviceError is raised.
        return (s.call(MsgType.CardanoGetAddress, params.toByteArray(),
            intArrayOf(MsgType.CardanoAddress), chain).second as PbMessage)
            .string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    fun publicKey(path: HdPath): ByteArray {
        s.ensureCardano()
        // The key bytes are field 6 of the nested message in field 2; if either is missing, a
        // DeviceError is raised.
        val pk = (s.call(MsgType.CardanoGetPublicKey,
            PbWriter().path(1, path.indices).uint(3, derivationType.toLong()).toByteArray(),
            intArrayOf(MsgType.CardanoPublicKey), chain).second as PbMessage)
            .message(2)?.bytes(6) ?: throw HardwareWalletException.DeviceError(vendor, "no Cardano key")
        return pk
    }

    fun sign(tx: UnsignedTx.Cardano): SignedTx {
        s.ensureCardano()
        // distinct keeps first-appearance order, so inputs that share a path need only one
        // witness; this order also drives the witness requests and the index match against
        // signingKeys below.
        val signers = tx.inputs.map { it.path }.distinct()
        // Keys are fetched before the signing exchange starts, with one GetPublicKey call per
        // signer.
        val signingKeys = signers.map { publicKey(it) }

        // A `null` address travels as the spending + staking change paths; resolve
        // those to a raw address once so the witness and body agree byte-for-byte.
        val outAddr = tx.outputs.map { o ->
            val explicit = o.address?.let { Bech32.decodeBytes(it).second }
            // Each output without an explicit address costs one extra GetAddress call here and
            // needs both change paths set, or the !! in addressFor throws.
            explicit ?: Bech32.decodeBytes(addressFor(o, tx)).second
        }

        val init = PbWriter()
        // The input, output and signer counts declared here equal the number of item and witness
        // messages sent below, and each item step expects a CardanoTxItemAck.
        call(MsgType.CardanoSignTxInit, init
            .uint(1, 0)
            .uint(2, tx.protocolMagic)
            .uint(3, tx.networkId.toLong())
            .uint(4, tx.inputs.size.toLong())
            .uint(5, tx.outputs.size.toLong())
            .uint(6, tx.feeLovelace)
            .uint(7, tx.ttl)
            .uint(8, 0)
            .uint(9, 0)
            .bool(10, false)
            .uint(12, signers.size.toLong())
            .uint(13, 0)
            .uint(14, derivationType.toLong())
            .uint(17, 0)
            .uint(18, 0), MsgType.CardanoTxItemAck)

        // Inputs go in list order, the same order body() encodes them, with the hex tx hash
        // decoded to raw bytes.
        for (input in tx.inputs) {
            call(MsgType.CardanoTxInput,
                PbWriter().bytes(1, Hex.dec(input.txHash)).uint(2, input.index.toLong()),
                MsgType.CardanoTxItemAck)
        }
        for (output in tx.outputs) {
            val msg = PbWriter()
            // An explicit address is sent as a string in field 1; otherwise the change paths go as
            // address parameters in field 2, the same ones addressFor resolved.
            output.address?.let { msg.string(1, it) } ?: msg.message(2, PbWriter()
                .uint(1, 0)
                .path(2, output.changePaymentPath!!.indices)
                .path(3, output.changeStakePath!!.indices))
            msg.uint(3, output.lovelace).uint(4, 0)
            call(MsgType.CardanoTxOutput, msg, MsgType.CardanoTxItemAck)
        }

        // Collect one witness per signing key before asking for the body hash.
        val witnesses = signers.map { path ->
            val w = s.call(MsgType.CardanoTxWitnessRequest,
                PbWriter().path(1, path.indices).toByteArray(),
                intArrayOf(MsgType.CardanoTxWitnessResponse), chain).second as PbMessage
            // Field 2 of the response is the witness public key and field 3 the signature.
            Pair(w.requireBytes(2, "witness key", vendor), w.requireBytes(3, "witness signature", vendor))
        }

        // The first empty host ack is answered with the device's body hash in field 1.
        val hashResp = s.call(MsgType.CardanoTxHostAck, ByteArray(0),
            intArrayOf(MsgType.CardanoTxBodyHash), chain).second as PbMessage
        val deviceHash = hashResp.requireBytes(1, "body hash", vendor)
        // acknowledge once more to close the signing exchange
        s.call(MsgType.CardanoTxHostAck, ByteArray(0),
            intArrayOf(MsgType.CardanoSignTxFinished), chain)

        // The local body is rebuilt from the inputs, outputs, fee and ttl plus the resolved
        // addresses; any field the device hashed that body() does not encode makes the hashes
        // differ, and signing fails.
        val body = body(tx, outAddr)
        val hash = Crypto.blake2b(body, 256)
        if (!hash.contentEquals(deviceHash))
            throw HardwareWalletException.SignatureMismatch(vendor, "Cardano body hash differs")

        // Witnesses line up with signingKeys by index because both were built from signers in the
        // same order; each key must match and each signature must verify over the body hash.
        witnesses.forEachIndexed { i, (vkey, sig) ->
            if (!vkey.contentEquals(signingKeys[i]))
                throw HardwareWalletException.SignatureMismatch(vendor, "Cardano witness key is not the account")
            if (!Crypto.ed25519Verify(vkey, hash, sig))
                throw HardwareWalletException.SignatureMismatch(vendor, "Cardano witness does not verify")
        }

        // The signed transaction is a four-element array: the body, then a witness set map whose
        // key 0 lists [vkey, signature] pairs, then the two trailing constants.
        val txCbor = Cbor()
        txCbor.array(4)
        // raw inserts the exact bytes that were hashed, so the body in the result is byte-for-byte
        // the one the device signed.
        txCbor.raw(body)
        txCbor.map(1)
        txCbor.uint(0)
        txCbor.array(witnesses.size.toLong())
        for ((vkey, sig) in witnesses) {
            txCbor.array(2)
            txCbor.bytes(vkey)
            txCbor.bytes(sig)
        }
        txCbor.raw(byteArrayOf(0xf5.toByte(), 0xf6.toByte())) // isValid=true, auxData=null
        // The hex body hash is returned as the transaction id.
        return SignedTx(chain, txCbor.out(), Hex.enc(hash))
    }

    /**
     * Sends the same request as address with display off, taking network values from the
     * transaction; it is called only for outputs whose address is null.
     */
    private fun addressFor(output: CardanoOutput, cardano: UnsignedTx.Cardano): String {
        val params = PbWriter()
            .bool(2, false)
            .uint(3, cardano.protocolMagic)
            .uint(4, cardano.networkId.toLong())
            .message(5, PbWriter()
                .uint(1, 0)
                .path(2, output.changePaymentPath!!.indices)
                .path(3, output.changeStakePath!!.indices))
            .uint(6, derivationType.toLong())
        return (s.call(MsgType.CardanoGetAddress, params.toByteArray(),
            intArrayOf(MsgType.CardanoAddress), chain).second as PbMessage)
            .string(1) ?: throw HardwareWalletException.DeviceError(vendor, "empty address")
    }

    private fun call(type: Int, msg: PbWriter, ok: Int) =
        s.call(type, msg.toByteArray(), intArrayOf(ok), chain)

    companion object {
        /**
         * Transaction body as CBOR:
         * `{0: [[txid, idx], ...], 1: [[addr, lovelace], ...], 2: fee, 3: ttl}`.
         */
        fun body(tx: UnsignedTx.Cardano, outAddr: List<ByteArray>): ByteArray {
            val c = Cbor()
            c.map(4)
            c.uint(0)
            c.array(tx.inputs.size.toLong())
            for (input in tx.inputs) {
                c.array(2)
                c.bytes(Hex.dec(input.txHash))
                c.uint(input.index.toLong())
            }
            c.uint(1)
            c.array(tx.outputs.size.toLong())
            // outAddr must hold one entry per output in the same order; a shorter list throws
            // IndexOutOfBounds.
            tx.outputs.forEachIndexed { i, o ->
                c.array(2)
                c.bytes(outAddr[i])
                c.uint(o.lovelace)
            }
            c.uint(2)
            c.uint(tx.feeLovelace)
            c.uint(3)
            c.uint(tx.ttl)
            return c.out()
        }
    }

    /** Minimal canonical CBOR writer — the subset a Cardano tx body needs. */
    class Cbor {
        private val buf = ByteArrayOutputStream()

        /**
         * Writes the initial byte with the major type in the top three bits and the shortest
         * argument width. For major 0 and value 500: 500 is at least 0x100 but below 0x10000, so
         * the bytes are 0x19, 0x01, 0xf4.
         */
        private fun head(major: Int, value: Long) {
            val m = major shl 5
            when {
                value < 24 -> buf.write(m or value.toInt())
                value < 0x100 -> { buf.write(m or 24); buf.write(value.toInt()) }
                value < 0x10000 -> {
                    buf.write(m or 25)
                    buf.write((value ushr 8).toInt()); buf.write(value.toInt() and 0xff)
                }
                value < 0x1_0000_0000L -> {
                    buf.write(m or 26)
                    // Wider arguments are written big-endian, most significant byte first.
                    for (i in 3 downTo 0) buf.write(((value ushr (i * 8)) and 0xff).toInt())
                }
                else -> {
                    buf.write(m or 27)
                    for (i in 7 downTo 0) buf.write(((value ushr (i * 8)) and 0xff).toInt())
                }
            }
        }

        fun array(n: Long) { head(4, n) }
        fun map(n: Long) { head(5, n) }
        fun uint(v: Long) { head(0, v) }
        /**
         * A byte string is a length head followed by the bytes themselves.
         */
        fun bytes(b: ByteArray) { head(2, b.size.toLong()); buf.write(b) }
        fun raw(b: ByteArray) { buf.write(b) }
        fun out(): ByteArray = buf.toByteArray()
    }
}
