package network.minutes.hardline.crypto

import java.math.BigInteger

object Eip1559 {

    /**
     * The unsigned EIP-1559 transaction plus the exact bytes whose Keccak-256 is the ECDSA
     * `signatureHash` (`0x02 || rlp([chainId, nonce, maxPriorityFeePerGas, maxFeePerGas, gasLimit,
     * to, value, data, accessList])`).
     */
    class Unsigned(val chainId: Long, val base: List<ByteArray>, val payload: ByteArray) {
        val digest: ByteArray get() = Keccak.k256(payload)
    }

    /** The unsigned transaction + its signing digest, for a signer that produces `(yParity, r, s)` elsewhere. */
    fun unsigned(
        chainId: Long,
        nonce: Long,
        maxPriorityWei: BigInteger,
        maxFeeWei: BigInteger,
        gasLimit: Long,
        to: ByteArray,
        valueWei: BigInteger,
        data: ByteArray,
    ): Unsigned {
        val base = listOf(
            Rlp.encInt(BigInteger.valueOf(chainId)),
            Rlp.encInt(BigInteger.valueOf(nonce)),
            Rlp.encInt(maxPriorityWei),
            Rlp.encInt(maxFeeWei),
            Rlp.encInt(BigInteger.valueOf(gasLimit)),
            Rlp.encBytes(to),
            Rlp.encInt(valueWei),
            Rlp.encBytes(data),
            Rlp.encList(emptyList()), // accessList
        )
        return Unsigned(chainId, base, byteArrayOf(0x02) + Rlp.encList(base))
    }

    /** A fully-assembled signed transaction: the wire bytes plus the `yParity`, `r` and `s` it was signed with. */
    data class Signed(val raw: ByteArray, val yParity: Int, val r: BigInteger, val s: BigInteger)

    /**
     * Assemble a signed EIP-1559 transaction from an externally-produced `(yParity, r, s)`, byte-identical to
     * [signedFull] for the same `(r,s)`. Rejects high-S, and requires the recovered signer to equal
     * [expectedAddress] so a signature for another account is refused.
     */
    fun assemble(unsigned: Unsigned, yParity: Int, r: BigInteger, s: BigInteger, expectedAddress: ByteArray): Signed {
        require(yParity == 0 || yParity == 1) { "yParity must be 0 or 1" }
        require(Secp.isLowS(s)) { "high-S signature" }
        val recovered = Secp.recover(unsigned.digest, r, s, yParity)
        require(recovered != null && recovered.contentEquals(expectedAddress)) { "signature is not by this wallet's address" }
        val fields = unsigned.base + listOf(
            Rlp.encInt(BigInteger.valueOf(yParity.toLong())),
            Rlp.encInt(r),
            Rlp.encInt(s),
        )
        val raw = byteArrayOf(0x02) + Rlp.encList(fields)
        return Signed(raw, yParity, r, s)
    }

    /** [signedRaw] plus the signature components. */
    fun signedFull(
        chainId: Long,
        nonce: Long,
        maxPriorityWei: BigInteger,
        maxFeeWei: BigInteger,
        gasLimit: Long,
        to: ByteArray,
        valueWei: BigInteger,
        data: ByteArray,
        priv: BigInteger,
    ): Signed {
        val base = listOf(
            Rlp.encInt(BigInteger.valueOf(chainId)),
            Rlp.encInt(BigInteger.valueOf(nonce)),
            Rlp.encInt(maxPriorityWei),
            Rlp.encInt(maxFeeWei),
            Rlp.encInt(BigInteger.valueOf(gasLimit)),
            Rlp.encBytes(to),
            Rlp.encInt(valueWei),
            Rlp.encBytes(data),
            Rlp.encList(emptyList()), // accessList
        )
        val sighash = Keccak.k256(byteArrayOf(0x02) + Rlp.encList(base))
        val sig = Secp.sign(sighash, priv)
        val fields = base + listOf(
            Rlp.encInt(BigInteger.valueOf(sig.recId.toLong())),
            Rlp.encInt(sig.r),
            Rlp.encInt(sig.s),
        )
        val raw = byteArrayOf(0x02) + Rlp.encList(fields)
        return Signed(raw, sig.recId, sig.r, sig.s)
    }

    /**
     * Sign an EIP-1559 transaction with [priv] and return the raw signed bytes (`0x02 || rlp(signed)`).
     * Thin wrapper over [signedFull] for callers that only need the wire blob.
     */
    fun signedRaw(
        chainId: Long,
        nonce: Long,
        maxPriorityWei: BigInteger,
        maxFeeWei: BigInteger,
        gasLimit: Long,
        to: ByteArray,
        valueWei: BigInteger,
        data: ByteArray,
        priv: BigInteger,
    ): ByteArray = signedFull(chainId, nonce, maxPriorityWei, maxFeeWei, gasLimit, to, valueWei, data, priv).raw
}
