/*
 * Round-trips payment requests through PaymentRequest.build and PaymentUri.parse, and checks what
 * parse gives for XRP X-addresses and for malformed inputs. Each round trip must bring back
 * family, payee and amount, plus the chain id and token contract for EVM and the destination tag
 * for XRP. Amounts are held in base units and scaled back by amountIn.
 */
package network.minutes.hardline.hlp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.math.BigDecimal
import java.math.BigInteger

class PaymentUriTest {
    private val payee = "0x52908400098527886E0F7030069857D2E4169EE7"
    private val usdc = "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48"

    private fun roundTrip(ask: PaymentRequest.Ask) = PaymentUri.parse(PaymentRequest.build(ask).uri!!)

    @Test fun requestsBuiltForAPayeeReadBackToPayeeAmountAndChain() {
        // 12.5 at 6 decimals becomes 12,500,000 base units, and amountIn(6) gives 12.500000 at
        // full scale.
        val token = roundTrip(PaymentRequest.Ask("evm", payee, 6, BigDecimal("12.5"), 8453, usdc))
        assertEquals(listOf("evm", payee, 8453L, usdc, BigInteger("12500000")),
            listOf(token.family, token.payee, token.chainId, token.token, token.amountBase))
        assertEquals(BigDecimal("12.500000"), token.amountIn(6))

        // BigDecimal equals compares scale, so this expects 0.015 at scale 3, unlike the 12.500000
        // above.
        val btc = roundTrip(PaymentRequest.Ask("btc", "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq", 8, BigDecimal("0.015")))
        assertEquals(listOf("btc", "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq", BigDecimal("0.015")),
            listOf(btc.family, btc.payee, btc.amountIn(8)))

        // A good request must leave error null.
        val xrp = roundTrip(PaymentRequest.Ask("xrp", "rPEPPER7kfTD9w2To4CQk6UCfuHM9c6GDY", 6, BigDecimal("20"), destTag = 12345))
        assertEquals(listOf("xrp", "rPEPPER7kfTD9w2To4CQk6UCfuHM9c6GDY", 12345L, null),
            listOf(xrp.family, xrp.payee, xrp.destTag, xrp.error))
    }

    @Test fun anXAddressUnpacksToItsAccountAndTag() {
        // The X-address carries both account and tag. The expected tag 4294967295 is the largest
        // unsigned 32-bit value.
        val x = "XVLhHMPHU98es4dbozjVtdWzVrDjtV18pX8yuPT7y4xaEHi"
        assertEquals(true, PaymentUri.looksLikeXAddress(x))
        val r = PaymentUri.parse(x)
        assertEquals(listOf("rGWrZyQqhTp9Xu7G5Pkayo7bXjH4k4QYpf", 4294967295L, "xrp"), listOf(r.payee, r.destTag, r.family))
    }

    @Test fun malformedCodesGiveTheirError() {
        // Each input must yield an error and no amount: a non-numeric chain id, a non-numeric
        // value, a short address, a tag past 32 bits, an unrelated scheme and a bare percent sign
        // in a parameter.
        for (bad in listOf("ethereum:$payee@eth?value=1", "ethereum:$payee?value=abc", "ethereum:0x1234@1",
                "xrpl:rPEPPER7kfTD9w2To4CQk6UCfuHM9c6GDY?dt=99999999999", "mailto:someone@example.org",
                "ethereum:$payee?value=1&label=50%")) {
            val r = PaymentUri.parse(bad)
            // The input string is the assertion message, so a failure names its case.
            assertNotNull(bad, r.error)
            assertNull(bad, r.amountIn(18))
        }
    }
}
