package network.minutes.hardline.crypto

import java.math.BigInteger

/**
 * ERC-4337 EntryPoint v0.6 user operation hashing and single-key ECDSA signing.
 */
object UserOp {
    const val ENTRYPOINT_V06 = "0x5FF137D4b0FDCD49DcA30c7CF57E578a026d2789"
    const val VERSION_V06 = 6

    data class Op(
        val sender: ByteArray,
        val nonce: BigInteger,
        val initCode: ByteArray,
        val callData: ByteArray,
        val callGasLimit: BigInteger,
        val verificationGasLimit: BigInteger,
        val preVerificationGas: BigInteger,
        val maxFeePerGas: BigInteger,
        val maxPriorityFeePerGas: BigInteger,
        val paymasterAndData: ByteArray,
    )

    data class Signed(val op: Op, val signature: ByteArray, val userOpHash: ByteArray)

    // getUserOpHash (v0.6.0)
    fun userOpHash(op: Op, entryPoint: ByteArray, chainId: Long): ByteArray {
        val packed =
            Abi.addr(op.sender) +
                Abi.word(op.nonce) +
                Keccak.k256(op.initCode) +
                Keccak.k256(op.callData) +
                Abi.word(op.callGasLimit) +
                Abi.word(op.verificationGasLimit) +
                Abi.word(op.preVerificationGas) +
                Abi.word(op.maxFeePerGas) +
                Abi.word(op.maxPriorityFeePerGas) +
                Keccak.k256(op.paymasterAndData)
        val inner = Keccak.k256(packed)
        /**
         * Hashing in the entry point and chain id ties the signature to one deployment and one
         * chain.
         */
        return Keccak.k256(inner + Abi.addr(entryPoint) + Abi.word(BigInteger.valueOf(chainId)))
    }

    // Left-pads (or truncates to the low 32 bytes) a big-endian integer to 32 bytes
    private fun u32(x: BigInteger): ByteArray {
        // toByteArray is two's complement, so a value with the top bit set comes out as 33 bytes
        // with a leading zero sign byte. Keeping the low 32 bytes drops that byte.
        var b = x.toByteArray()
        if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size)
        return ByteArray(32 - b.size) + b
    }

    /** Sign the UserOp hash EIP-191 personal_sign style: the hash is wrapped in the
     *  "\x19Ethereum Signed Message:\n32" prefix before signing. */
    fun sign(op: Op, entryPoint: ByteArray, chainId: Long, priv: BigInteger): Signed {
        val h = userOpHash(op, entryPoint, chainId)
        val ethHash = Keccak.k256(
            byteArrayOf(0x19) + "Ethereum Signed Message:\n32".toByteArray(Charsets.US_ASCII) + h
        )
        val sig = Secp.sign(ethHash, priv)
        // Builds the 65-byte r || s || v signature, where recovery id 0 or 1 becomes v = 27 or 28.
        val rs = u32(sig.r) + u32(sig.s) + byteArrayOf((sig.recId + 27).toByte())
        // The stored hash is the unprefixed userOpHash, not the signed digest.
        return Signed(op, rs, h)
    }

}
