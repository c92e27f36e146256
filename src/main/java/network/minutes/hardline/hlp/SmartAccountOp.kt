/*
 * Builds a smart-account user operation from caller-supplied calldata and gas parameters, signs it
 * on-device against a fixed entry point and chain id, and frames the signed fields as a text
 * payload. The returned Built carries that frame, the hex operation hash and the caller's review
 * rows with account, gas and relay rows appended. executeCalldata can produce the callData passed
 * in.
 */
package network.minutes.hardline.hlp

import java.math.BigInteger
import network.minutes.hardline.crypto.Abi
import network.minutes.hardline.crypto.UserOp

// Smart-account UserOperation: build, sign on-device, frame.
object SmartAccountOp {

    private val EXECUTE = Abi.selector("execute(address,uint256,bytes)")

    /**
     * Leaving paymasterAndData at its empty default makes build report the operation as
     * self-gassed.
     */
    data class GasParams(
        val nonce: BigInteger,
        val callGasLimit: BigInteger,
        val verificationGasLimit: BigInteger,
        val preVerificationGas: BigInteger,
        val maxFeePerGas: BigInteger,
        val maxPriorityFeePerGas: BigInteger,
        val paymasterAndData: ByteArray = ByteArray(0),
    )

    /** Build, sign on-device, and frame as a userop. */
    fun build(
        priv: BigInteger,
        chainId: Long,
        chainCode: String,
        sender: ByteArray,
        callData: ByteArray,
        gp: GasParams,
        reviewRows: List<Pair<String, String>>,
    ): Built {
        // entry point contract the userop hash is bound to
        val entrypoint = Hlp.hex("0x5FF137D4b0FDCD49DcA30c7CF57E578a026d2789")
        val op = UserOp.Op(
            sender = sender,
            nonce = gp.nonce,
            initCode = ByteArray(0),
            callData = callData,
            callGasLimit = gp.callGasLimit,
            verificationGasLimit = gp.verificationGasLimit,
            preVerificationGas = gp.preVerificationGas,
            maxFeePerGas = gp.maxFeePerGas,
            maxPriorityFeePerGas = gp.maxPriorityFeePerGas,
            paymasterAndData = gp.paymasterAndData,
        )
        // The signature covers these op fields, the entry point and the chain id, so the payload
        // below reads every field from op to stay identical to what was signed.
        val signed = UserOp.sign(op, entrypoint, chainId, priv)

        val payloadItem = Hlp.frame(4, chainCode,
            Hlp.userOpPayload(
                6, op.sender, op.nonce, op.callGasLimit, op.verificationGasLimit,
                op.preVerificationGas, op.maxFeePerGas, op.maxPriorityFeePerGas,
                op.initCode, op.callData, op.paymasterAndData, signed.signature,
            ),
        )

        // The framed payload is wrapped between "*" and "#" delimiters.
        val frame = "*" + payloadItem + "#"

        // The GAS wording depends only on whether paymasterAndData is empty.
        val rows = reviewRows + listOf(
            "ACCOUNT" to Hlp.toHex(sender),
            "GAS" to (if (gp.paymasterAndData.isEmpty()) "Paid by the smart account (self-gassed)"
                      else "Paid by your chosen paymaster"),
            "HOW" to "Signed on this device. The line relays this operation to a bundler; it cannot change it.",
        )
        return Built(frame, Hlp.toHex(signed.userOpHash), rows)
    }

    data class Built(val frame: String, val userOpHash: String, val rows: List<Pair<String, String>>)

    /** Calldata for the account's execute(address,uint256,bytes). */
    fun executeCalldata(dest: ByteArray, value: BigInteger, func: ByteArray): ByteArray {
        /**
         * ABI layout: selector, address word, value word, then offset 96 because the three head
         * words take 3×32 bytes, followed by the length word and the padded bytes; a 36-byte func
         * gets length 36 and 64 padded bytes, so 4+128+64 = 196 bytes in total.
         */
        return EXECUTE + Abi.addr(dest) + Abi.word(value) + Abi.word(96L) +
            Abi.word(func.size.toLong()) + Abi.padRight32(func)
    }
}
