package network.minutes.hardline.hlp

import android.content.Context
import network.minutes.hardline.store.CustomTokens
import network.minutes.hardline.swap.SwapChains
import network.minutes.hardline.swap.UniswapList

/** Token-contract recognition for the payee check, from the built-in registry, the
 *  hand-added list, Uniswap's token list, and each swap chain's wrapped native token. */
object PayeeLookup {

    /** Symbol at `addr`, or null when nothing local says it's a token contract.
     *  Failures reading the custom or Uniswap lists are ignored. */
    fun tokenSymbol(ctx: Context, addr: String): String? {
        // The registry is consulted first, so its symbol wins over the other sources for the same
        // address.
        TokenRegistry.all.firstOrNull { it.contract.equals(addr, true) }?.let { return it.symbol }
        try {
            // If this list cannot be read, a contract listed only here goes unrecognised and the
            // payee can pass as OK.
            CustomTokens.list(ctx)
                .firstOrNull { it.contract.equals(addr, true) }?.let { return it.symbol }
        } catch (e: Exception) {}
        try {
            // Entries from every list are searched together, whatever chain each belongs to.
            UniswapList.load(ctx).values.flatten()
                .firstOrNull { it.address.equals(addr, true) }?.let { return it.symbol }
        } catch (e: Exception) {}
        SwapChains.ALL.firstOrNull { it.wrapped.equals(addr, true) }
            ?.let { return "W${it.nativeSymbol}" }
        return null
    }

    /**
     * Routers from all swap chains, not filtered by chain.
     */
    fun routers(): List<String> = SwapChains.ALL.map { it.router }

    /** The whole check, with [tokenSymbol] and the swap routers wired in. [tokenSymbol]
     *  may read local files, so run this off the main thread. */
    fun judge(ctx: Context, family: String, payee: String, isOwn: Boolean): Pair<PayeeGuard.Verdict, String?> =
        PayeeGuard.check(family, payee, { tokenSymbol(ctx, it) }, routers(), isOwn)
}
