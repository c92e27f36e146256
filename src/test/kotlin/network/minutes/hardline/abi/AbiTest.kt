/*
 * Checks that AbiFunction encodes and decodes call data byte for byte, and that CallReview grades
 * an approval by its amount: the largest possible amount raises a RED warning, while a zero amount
 * gets only one INFO note.
 */
package network.minutes.hardline.abi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger

class AbiTest {
    /**
     * A 20-byte address that is all zeros except a last byte of 0xaa, so it is easy to find in the
     * encoded hex.
     */
    private val spender = Hex.dec("00000000000000000000000000000000000000aa")

    @Test fun transferEncodesToTheStandardCallDataAndDecodesBack() {
        val fn = AbiFunction.parse("function transfer(address to, uint256 amount) external returns (bool)")
        val args = listOf(AbiValue.Addr(spender), AbiValue.Num(BigInteger.valueOf(1000)))
        val data = fn.encode(args)
        // Selector, then the address left-padded to 32 bytes (62 zeros plus "aa"), then 1000 =
        // 0x3e8 left-padded to 32 bytes (61 zeros plus "3e8").
        assertEquals("0xa9059cbb" + "0".repeat(62) + "aa" + "0".repeat(61) + "3e8", Hex.enc(data))
        assertEquals(args, fn.decodeCall(data))
    }

    @Test fun reviewOfAnUnlimitedApprovalIsRedAndARevokeIsInfo() {
        val approve = AbiFunction.parse("approve(address,uint256)")
        // 2^256 − 1 is the largest uint256, the unlimited amount.
        val all = approve.encode(listOf(AbiValue.Addr(spender), AbiValue.Num(BigInteger.ONE.shl(256) - BigInteger.ONE)))
        val review = CallReview.review(all, ByteArray(20), BigInteger.ZERO, null, true)
        assertEquals("approve", review.function?.name)
        assertTrue(review.warnings.any { it.level == CallReview.Level.RED })

        val revoke = approve.encode(listOf(AbiValue.Addr(spender), AbiValue.Num(BigInteger.ZERO)))
        // A zero amount must give exactly one warning, at INFO level.
        assertEquals(listOf(CallReview.Level.INFO),
            CallReview.review(revoke, ByteArray(20), BigInteger.ZERO, null, true).warnings.map { it.level })
    }
}
