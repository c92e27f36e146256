package network.minutes.hardline.crypto

import java.math.BigDecimal
import java.math.BigInteger

/** ERC-20 helpers: amount scaling to base units and `transfer` calldata. */
object Erc20 {

    /**
     * Convert a human "amount of the token" into the token's integer base units, given the token's [decimals]:
     * `amount * 10^decimals`, computed exactly via [BigDecimal]. Non-finite, negative, or implausible [decimals]
     * throw [IllegalArgumentException]; a leftover fraction throws [ArithmeticException].
     */
    fun scaleAmount(humanAmount: Double, decimals: Int): BigInteger {
        require(humanAmount.isFinite()) { "amount must be a finite number" }
        require(humanAmount >= 0.0) { "amount must be non-negative" }
        require(decimals in 0 until 78) { "implausible token decimals: $decimals" }
        val bd = BigDecimal(humanAmount.toString()) // decimal text of the double
        val scaled = bd.movePointRight(decimals)
        return scaled.toBigIntegerExact()           // clean integer; throws on leftover fraction
    }

    /** [BigDecimal] overload of [scaleAmount]. */
    fun scaleAmount(humanAmount: BigDecimal, decimals: Int): BigInteger {
        require(humanAmount.signum() >= 0) { "amount must be non-negative" }
        require(decimals in 0 until 78) { "implausible token decimals: $decimals" }
        return humanAmount.movePointRight(decimals).toBigIntegerExact()
    }

    private val TRANSFER_ID: ByteArray = Keccak.k256("transfer(address,uint256)".toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4)

    private fun leftPad32(b: ByteArray): ByteArray {
        require(b.size <= 32) { "value wider than one 32-byte word" }
        return ByteArray(32 - b.size) + b
    }

    private fun unsignedBytes(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return if (b.size > 1 && b[0] == 0.toByte()) b.copyOfRange(1, b.size) else b
    }

    /** `transfer(address,uint256)` calldata: `selector || to (32B, left-padded) || amount (32B, left-padded)`.
     * `to` is the 20-byte recipient; [amount] is already in the token's base units. */
    fun transferCalldata(to: ByteArray, amount: BigInteger): ByteArray {
        require(to.size == 20) { "recipient must be exactly 20 bytes, got ${to.size}" }
        require(amount.signum() >= 0) { "amount must be non-negative" }
        val amt = unsignedBytes(amount)
        require(amt.size <= 32) { "amount exceeds uint256" }
        return TRANSFER_ID + leftPad32(to) + leftPad32(amt)
    }
}
