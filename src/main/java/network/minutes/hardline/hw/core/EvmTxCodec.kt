package network.minutes.hardline.hw.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger

import org.bouncycastle.crypto.digests.KeccakDigest

/**
 * EIP-1559 (type-2) and legacy EIP-155 unsigned-transaction payload +
 * signed-envelope encoder, and the Keccak-256 the typed-data flow shares.
 */
public object EvmTxCodec {
    /**
     * The signing digest: keccak256 of [unsignedPayload]. Throws
     * [IllegalArgumentException] on a negative integer field.
     */
    public fun sighash(tx: UnsignedTx.Evm): ByteArray = keccak(unsignedPayload(tx))

    /** Hex `0x`-prefixed keccak256 of a signed raw transaction. */
    public fun txHash(raw: ByteArray): String = "0x" + keccak(raw).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * The unsigned payload: type-2 `0x02 ‖ rlp([chainId, nonce, maxPriority, maxFee, gasLimit, to, value, data, accessList=[]])`,
     * or legacy EIP-155 `rlp([nonce, gasPrice, gasLimit, to, value, data, chainId, 0, 0])`.
     */
    public fun unsignedPayload(tx: UnsignedTx.Evm): ByteArray =
        when (val fee = tx.fee) {
            is UnsignedTx.EvmFee.Eip1559 -> byteArrayOf(0x02) + Rlp.list(base1559(tx, fee))
            is UnsignedTx.EvmFee.Legacy ->
                Rlp.list(
                    legacyBase(tx, fee) +
                        listOf(
                            Rlp.int(BigInteger.valueOf(tx.chainId)),
                            Rlp.int(BigInteger.ZERO),
                            Rlp.int(BigInteger.ZERO),
                        ),
                )
        }

    /**
     * Assemble the signed envelope: type-2
     * `0x02 ‖ rlp([chainId, nonce, maxPriority, maxFee, gas, to, value, data, []] ‖ [yParity, r, s])`,
     * or legacy EIP-155 `rlp([nonce, gasPrice, gasLimit, to, value, data] ‖ [v, r, s])`
     * with `v = 35 + 2·chainId + yParity` and no type byte.
     */
    public fun signedRaw(
        tx: UnsignedTx.Evm,
        yParity: Int,
        r: BigInteger,
        s: BigInteger,
    ): ByteArray =
        when (val fee = tx.fee) {
            is UnsignedTx.EvmFee.Eip1559 -> {
                // Only the low bit of yParity is kept, so the field is always 0 or 1.
                val fields =
                    base1559(tx, fee) +
                        listOf(Rlp.int(BigInteger.valueOf((yParity and 1).toLong())), Rlp.int(r), Rlp.int(s))
                // The 0x02 type byte sits outside the RLP list, not inside it.
                byteArrayOf(0x02) + Rlp.list(fields)
            }
            is UnsignedTx.EvmFee.Legacy -> {
                // EIP-155 legacy v. For chainId 1 and parity 0, v = 35 + 2 = 37. For parity 1, v =
                // 38.
                val v = BigInteger.valueOf((yParity and 1) + 35L).add(BigInteger.valueOf(tx.chainId).shiftLeft(1))
                Rlp.list(legacyBase(tx, fee) + listOf(Rlp.int(v), Rlp.int(r), Rlp.int(s)))
            }
        }

    /** The 9 base type-2 fields (pre-signature), shared by [unsignedPayload] and [signedRaw]. */
    private fun base1559(
        tx: UnsignedTx.Evm,
        fee: UnsignedTx.EvmFee.Eip1559,
    ): List<ByteArray> =
        listOf(
            Rlp.int(BigInteger.valueOf(tx.chainId)),
            Rlp.int(tx.nonce),
            Rlp.int(fee.maxPriorityFeePerGas),
            Rlp.int(fee.maxFeePerGas),
            Rlp.int(tx.gasLimit),
            Rlp.bytes(tx.to ?: ByteArray(0)),
            Rlp.int(tx.value),
            Rlp.bytes(tx.data),
            Rlp.list(emptyList()), // accessList
        )

    /** The 6 base legacy fields (pre-signature), shared by [unsignedPayload] and [signedRaw]. */
    private fun legacyBase(
        tx: UnsignedTx.Evm,
        fee: UnsignedTx.EvmFee.Legacy,
    ): List<ByteArray> =
        listOf(
            Rlp.int(tx.nonce),
            Rlp.int(fee.gasPrice),
            Rlp.int(tx.gasLimit),
            Rlp.bytes(tx.to ?: ByteArray(0)),
            Rlp.int(tx.value),
            Rlp.bytes(tx.data),
        )

    /** Keccak-256 (the pre-FIPS variant Ethereum uses — Bouncy Castle's `KeccakDigest`, NOT SHA3-256). */
    public fun keccak(b: ByteArray): ByteArray {
        // A fresh digest is made on every call, since KeccakDigest keeps state between update and
        // doFinal.
        val d = KeccakDigest(256)
        d.update(b, 0, b.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    /** Minimal Recursive-Length-Prefix encoder (unsigned ints + byte strings + lists). */
    internal object Rlp {
        /** A byte string, length-prefixed (or single-byte self-encoded if `< 0x80`). */
        fun bytes(b: ByteArray): ByteArray =
            when {
                // A single byte below 0x80 is its own encoding, so 0x05 stays 0x05 while 0x80
                // becomes 0x81 0x80. An empty array falls through to 0x80.
                b.size == 1 && (b[0].toInt() and 0xFF) < 0x80 -> b
                // Short strings get the prefix 0x80 + length, which goes up to 0xB7. A 20-byte
                // address gets 0x94.
                b.size <= 55 -> byteArrayOf((0x80 + b.size).toByte()) + b
                else -> lenPrefix(0xB7, b.size) + b
            }

        /** A non-negative integer as its minimal big-endian byte string (RLP ints are unsigned). */
        fun int(v: BigInteger): ByteArray {
            // RLP integers are unsigned; a negative value would otherwise serialize
            // with BigInteger's two's-complement sign byte, a silent mis-encode,
            // so refuse it.
            require(v.signum() >= 0) { "RLP integers are unsigned" }
            // Zero is encoded as the empty string 0x80, never as 0x00.
            if (v.signum() == 0) return byteArrayOf(0x80.toByte())
            val raw = v.toByteArray()
            // This drops BigInteger's sign byte. For example, 255 comes back as [0x00, 0xFF], is
            // trimmed to [0xFF], and is then encoded as 0x81 0xFF.
            val minimal = if (raw[0] == 0.toByte()) raw.copyOfRange(1, raw.size) else raw
            return bytes(minimal)
        }

        /** An RLP list of pre-encoded [items]. */
        fun list(items: List<ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            for (it in items) out.write(it)
            val payload = out.toByteArray()
            // A short list gets the prefix 0xC0 + payload length, so the empty access list encodes
            // as 0xC0.
            return if (payload.size <= 55) {
                byteArrayOf((0xC0 + payload.size).toByte()) + payload
            } else {
                // A long list gets 0xF7 + the count of length bytes, then the length in
                // big-endian.
                lenPrefix(0xF7, payload.size) + payload
            }
        }

        /** `prefix‖lengthBytes` for a long byte string / list (big-endian length). */
        private fun lenPrefix(
            base: Int,
            length: Int,
        ): ByteArray {
            val lenBytes = mutableListOf<Byte>()
            var l = length
            // Only called for lengths over 55, so the loop always produces at least one byte. For
            // example, 1024 gives 0x04 0x00, two bytes, so the prefix is base + 2.
            while (l > 0) {
                lenBytes.add(0, (l and 0xFF).toByte())
                l = l ushr 8
            }
            return byteArrayOf((base + lenBytes.size).toByte()) + lenBytes.toByteArray()
        }
    }
}
