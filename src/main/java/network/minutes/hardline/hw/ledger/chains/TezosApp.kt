/*
 * Talks to the Tezos app on a Ledger over a Transport. getAccount asks the device for an ed25519
 * public key and derives the tz1 address from it. sign reuses getAccount, checks the transaction
 * source against that address, forges the operation bytes locally, streams them to the device in
 * chunks, checks the returned signature and appends it. The companion's forge builds the binary
 * encoding from the branch, an optional reveal and the transaction, using Base58Check-decoded
 * addresses and zarith numbers. Each sign call therefore makes one getAccount exchange before the
 * signing exchanges.
 */
package network.minutes.hardline.hw.ledger.chains

import java.io.ByteArrayOutputStream
import java.io.IOException
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Base58
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.Bytes

/** Tezos Ledger app client (ed25519). */
class TezosApp(private val t: Transport) {
    private val app = "Tezos Wallet"

    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun getAccount(path: HdPath, confirm: Boolean): HwAccount {
        val r = Apdu.call(t, app, CLA, if (confirm) 0x03 else 0x02, 0, 0, path.ledgerBytes())
        // The reply starts with a length byte, and the key bytes follow it.
        val len = r[0].toInt() and 0xFF
        var pk = r.copyOfRange(1, 1 + len)
        // A 33-byte key has a leading tag byte, which is dropped; any length other than 32 left
        // after that raises a mismatch.
        if (pk.size == 33) pk = pk.copyOfRange(1, 33) // tag 0x00 prefix
        if (pk.size != 32) throw Ledger.mismatch("Tezos key length")
        val addr = Base58.btc.checkEncode(TZ1 + Hashes.blake2b(pk, 160)) // tz1 = blake2b-160(pk)
        return HwAccount(HwChain.TEZOS, path, addr, pk)
    }

    fun sign(tx: UnsignedTx.Tezos, path: HdPath): SignedTx {
        val account = getAccount(path, false)
        val pub = account.publicKey!!
        // forge writes tx.source as the signer's key hash, so it must equal the address derived
        // from this path; otherwise nothing is sent for signing.
        if (tx.source != account.address) {
            throw HardwareWalletException.InvalidData(Ledger.V, "the Tezos source is not this Ledger account")
        }
        val unsigned = forge(tx, pub)
        val preimage = byteArrayOf(0x03) + unsigned // generic-operation watermark
        // The reply to this path-only request is discarded.
        Apdu.call(t, app, CLA, 0x04, 0, 0, path.ledgerBytes()) // send the derivation path first
        var sig = ByteArray(0)
        // The preimage always has at least the watermark byte, so there is at least one chunk. For
        // example, 500 bytes split into 230, 230 and 40, sent with P1 values 0x01, 0x01 and 0x81.
        val chunks = Bytes.chunks(preimage, 230)
        for (c in chunks.withIndex()) {
            val last = c.index == chunks.size - 1
            // P1 carries the continuation code 0x01 on every data chunk, and 0x80 marks
            // the final chunk. Only the final reply is kept as the signature.
            sig = Apdu.send(t, CLA, 0x04, (if (last) 0x80 else 0x00) or 0x01, 0, c.value)
                .let { if (it.ok) it.data else throw Ledger.error(it.sw, app) }
        }
        // The signature is checked against the 32-byte blake2b hash of the watermarked preimage,
        // not against the raw bytes.
        Ed25519.check("Tezos", pub, Hashes.blake2b(preimage, 256), sig)
        // The broadcast bytes leave out the 0x03 watermark.
        val signed = unsigned + sig
        val opHash = Base58.btc.checkEncode(byteArrayOf(0x05, 0x74) + Hashes.blake2b(signed, 256)) // operation hash
        return SignedTx(HwChain.TEZOS, signed, opHash)
    }

    companion object {
        const val CLA = 0x80
        const val CURVE_ED25519 = 0x00

        /** Forge an unsigned manager operation: branch, optional reveal, then the transaction. */
        @Throws(IOException::class)
        fun forge(tx: UnsignedTx.Tezos, pub: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(branchBytes(tx.branch))
            tx.reveal?.let { r ->
                out.write(0x6B) // reveal tag
                // The reveal carries its own fee, counter and limits, separate from the
                // transaction's.
                out.write(taggedPkh(tx.source)); listOf(r.feeMutez, r.counter, r.gasLimit, r.storageLimit)
                    .forEach { out.write(zarith(it)) } // fee, counter, gas, storage
                out.write(0x00); out.write(pub) // ed25519 public key tag 0x00 + 32 bytes
                out.write(0x00)
            }
            out.write(0x6C) // transaction tag
            out.write(taggedPkh(tx.source))
            // The order of these fields is part of the encoding; the amount follows the storage
            // limit.
            listOf(tx.feeMutez, tx.counter, tx.gasLimit, tx.storageLimit, tx.amountMutez)
                .forEach { out.write(zarith(it)) }
            out.write(contractBytes(tx.destination))
            out.write(0x00) // parameters: Option(None)
            return out.toByteArray()
        }

        /**
         * The decoded address is a 3-byte prefix plus a 20-byte hash. The prefix maps to tag 0, 1
         * or 2, giving 21 bytes in all.
         */
        fun taggedPkh(addr: String): ByteArray {
            val d = Base58.btc.checkDecode(addr)
            require(d.size == 23) { "bad Tezos address" }
            val tag = when {
                d.copyOf(3).contentEquals(TZ1) -> 0; d.copyOf(3).contentEquals(TZ2) -> 1
                d.copyOf(3).contentEquals(TZ3) -> 2; else -> throw IllegalArgumentException("not an implicit address")
            }
            return byteArrayOf(tag.toByte()) + d.copyOfRange(3, 23)
        }

        /**
         * Both branches yield 22 bytes: KT1 gives 1 + 20 + 1, and an implicit address gives 1 +
         * 21. The string prefix only picks the branch, and the decoded prefix is checked again.
         */
        private fun contractBytes(addr: String): ByteArray = when {
            addr.startsWith("KT1") -> {
                val d = Base58.btc.checkDecode(addr)
                require(d.size == 23 && d.copyOf(3).contentEquals(KT1)) { "bad KT1" }
                byteArrayOf(0x01) + d.copyOfRange(3, 23) + byteArrayOf(0x00) // tag 0x01, 20-byte hash, no entrypoint
            }
            else -> byteArrayOf(0x00) + taggedPkh(addr) // implicit contract
        }

        fun branchBytes(b: String): ByteArray {
            val d = Base58.btc.checkDecode(b)
            // The decoded branch is a 2-byte prefix followed by the 32-byte hash.
            require(d.size == 34 && d.copyOf(2).contentEquals(BRANCH)) { "bad branch" }
            return d.copyOfRange(2, 34) // 32-byte block hash
        }

        /** Tezos zarith: 7 bits per byte, MSB = continuation, little-endian. */
        private fun zarith(value: Long): ByteArray {
            val out = ByteArrayOutputStream()
            // For example, 300 gives 0xAC (low 7 bits 0x2C plus the continuation bit) and then
            // 0x02. The do-while writes a single 0x00 for zero, and ushr ends the loop for
            // negative input after ten bytes.
            var v = value
            do {
                val b = (v and 0x7F).toInt(); v = v ushr 7
                out.write(if (v != 0L) b or 0x80 else b)
            } while (v != 0L)
            return out.toByteArray()
        }

        /**
         * These are the decoded Base58Check prefixes that taggedPkh and contractBytes compare with
         * the first bytes of an address.
         */
        private val TZ1 = byteArrayOf(0x06, 0xA1.toByte(), 0x9F.toByte())
        private val TZ2 = byteArrayOf(0x06, 0xA1.toByte(), 0xA1.toByte())
        private val TZ3 = byteArrayOf(0x06, 0xA1.toByte(), 0xA4.toByte())
        private val KT1 = byteArrayOf(0x02, 0x5A, 0x79)
        private val BRANCH = byteArrayOf(0x01, 0x34) // block-hash prefix
    }
}
