/*
 * Signs the permit digest for an EIP-712 token allowance with the given private key and wraps the
 * permit fields and signature into a frame delimited by '*' and '#'. It returns that frame with
 * label and value rows that describe the allowance.
 */
package network.minutes.hardline.hlp

import java.math.BigInteger
import network.minutes.hardline.crypto.Eip712
import network.minutes.hardline.crypto.Secp

object Authorization {

    /**
     * The frame string paired with label and value rows that show the authorization in readable
     * form.
     */
    data class Built(val frame: String, val rows: List<Pair<String, String>>)

    fun permit(
        priv: BigInteger, chainId: Long, chainCode: String,
        token: ByteArray, name: String, version: String,
        owner: ByteArray, spender: ByteArray, value: BigInteger,
        nonce: BigInteger, deadline: BigInteger,
        valueHuman: String, tokenSymbol: String
    ): Built {
        val digest = Eip712.permitDigest(name, version, chainId, token, owner, spender, value, nonce, deadline)
        val sig = Secp.sign(digest, priv)
        /**
         * Turns the recovery id into the 27/28 form of v, so recId 1 gives v = 28.
         */
        val v = sig.recId + 27
        /**
         * The nonce goes into the signed digest but not into the payload, so the payload holds
         * only token, owner, spender, value, deadline and the signature parts.
         */
        val frame = "*${Hlp.frame(3, chainCode,
            Hlp.permitAuthPayload(token, owner, spender, value, deadline, v, sig.r, sig.s))}#"
        return Built(frame, listOf(
            "AUTHORIZE" to "Spending allowance (permit)",
            "TOKEN" to "$tokenSymbol  ${Hlp.toHex(token)}",
            "SPENDER" to Hlp.toHex(spender),
            "ALLOWANCE" to "$valueHuman $tokenSymbol",
            "DEADLINE" to "$deadline (unix seconds)",
            "HOW" to "Signed on this device. The line submits this authorization to the token; it " +
                     "cannot change it."
        ))
    }
}
