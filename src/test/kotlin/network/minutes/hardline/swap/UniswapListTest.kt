/*
 * Checks that the bundled token list has tokens for every swap chain. It also checks that a lookup
 * by chain 8453 and a lowercase address finds USDC.
 */
package network.minutes.hardline.swap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UniswapListTest {

    @Test fun theBundledTokenListHasTokensForEverySwapChain() {
        val ctx = RuntimeEnvironment.getApplication()
        for (chain in SwapChains.ALL) assertTrue(chain.name, UniswapList.list(ctx, chain.chainId).isNotEmpty())
        assertEquals("USDC", UniswapList.find(ctx, 8453, "0x833589fcd6edb6e08f4c7c32d4f71b54bda02913")?.symbol)
    }
}
