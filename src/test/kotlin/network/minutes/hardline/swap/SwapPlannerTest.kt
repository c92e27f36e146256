/*
 * For every swap chain, plans a native-to-token swap and a native-to-wrapped wrap from a fixed
 * quote. It checks each plan's fees against the chain's gas tier 2. The swap must be refused by
 * deviceCheck with no fee address set. The wrap must be holdable and target the chain's wrapped
 * contract.
 */
package network.minutes.hardline.swap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigInteger

class SwapPlannerTest {
    /**
     * One whole coin in base units for an 18-decimal asset.
     */
    private val eth = BigInteger.TEN.pow(18)

    /**
     * Every field except the wrap flag and the output amount is the same in every plan.
     */
    private fun quote(wrap: Boolean, out: BigInteger) = QuoteReply.Result.Quote(
        3000, null, null, wrap, QuoteReply.Allowance.NOT_NEEDED, true, true, 2, out, 10, 150, 7)

    @Test fun everySwapChainPlansItsSwapsAndWrapsButSwapsStayOffWithoutAFeeAddress() {
        for (chain in SwapChains.ALL) {
            val native = SwapPlanner.Side(TokenRef.Native, chain.nativeSymbol, 18)
            // The wrapped coin is in the chain's token list, and a token other than it to buy.
            val wrapped = SwapTokens.wrappedIndex(1, chain.chainId)
            // The bought token is not the wrapped coin, so this plan is a swap and not a wrap.
            val token = SwapTokens.list(1, chain.chainId)!!.first { it.index != wrapped }
            val buy = SwapPlanner.Side(TokenRef.Listed(token.index), token.symbol, token.decimals)

            // The quote gives exactly one whole unit of the bought token.
            val swap = SwapPlanner.plan(chain, 1, native, buy, eth, quote(false, BigInteger.TEN.pow(token.decimals)),
                10, SwapPlanner.Settings(), 1_700_000_000)
            val (maxFee, tip) = SwapChains.gasTier(chain, 2)
            // fees(5) must carry the tier's max fee and tip and the plan's own gas limit.
            assertEquals(chain.name, TxFees(5, maxFee, tip, swap.gasLimit), swap.fees(5))
            assertTrue(chain.name, maxFee > tip)
            val refused = runCatching { SwapPlanner.deviceCheck(swap.intent) }.exceptionOrNull()
            assertEquals("Swaps are not switched on yet (no fee address).", refused?.message)

            val wrap = SwapPlanner.plan(chain, 1, native, SwapPlanner.Side(TokenRef.Listed(wrapped), "W", 18), eth,
                quote(true, eth), 10, SwapPlanner.Settings(), 1_700_000_000)
            assertTrue(chain.name, wrap.canHold)
            // Addresses are compared lowercased, so checksum casing does not matter.
            assertEquals(chain.wrapped.lowercase(), SwapPlanner.deviceCheck(wrap.intent).contract.lowercase())
        }
    }
}
