package network.minutes.hardline.swap

import java.math.BigInteger
import network.minutes.hardline.abi.Hex
import network.minutes.hardline.hlp.EvmChains
import network.minutes.hardline.hlp.FlashCliCodec

/**
 * The chains swaps run on: Uniswap v3 through each chain's SwapRouter02, with the wrapped native
 * token as the path address of the native coin. Names, frame codes and logos come from
 * [EvmChains].
 */
object SwapChains {

    /**
     * @param gasScale multiplies the gas bounds of a route (Arbitrum measures gas larger).
     */
    class Chain(
        val chainId: Long,
        val name: String,
        val code: String,
        val nativeSymbol: String,
        val logo: String,
        val wrapped: String,
        val router: String,
        val gasScale: Long = 1,
    ) {
        val wrappedBytes: ByteArray get() = Hex.dec(wrapped)
        val routerBytes: ByteArray get() = Hex.dec(router)
    }

    private const val ROUTER02 = "0x68b3465833fb72A70ecDF485E0e4C7bD8665Fc45"

    private fun chain(id: Long, wrapped: String, router: String, gasScale: Long = 1): Chain {
        val e = EvmChains.byId(id)!!
        return Chain(id, e.name, e.code, e.symbol, e.badge, wrapped, router, gasScale)
    }

    val ALL: List<Chain> = listOf(
        chain(1, "0xC02aaA39b223FE8D0A0e5C4F27eAD9083C756Cc2", ROUTER02),
        chain(8453, "0x4200000000000000000000000000000000000006", "0x2626664c2603336E57B271c5C0b26F421741e481"),
        chain(42161, "0x82aF49447D8a07e3bd95BD0d56f35241523fBab1", ROUTER02, gasScale = 4),
        chain(10, "0x4200000000000000000000000000000000000006", ROUTER02),
        chain(137, "0x0d500B1d8E8eF31E21C99d1Db9A6444d3ADf1270", ROUTER02),
        chain(56, "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c", "0xB971eF87ede563556b2ED4b1C0b0019111Dd85d2"),
        chain(43114, "0xB31f66AA3C1e785363F0875A1B74E27b85FD66c7", "0xbb00FF08d01D300023C629E8fFfFcb65A5a578cE"),
        chain(81457, "0x4300000000000000000000000000000000000004", "0x549FEB8c9bd4c12Ad2AB27022dA12492aC452B66"),
    )

    /** Rollups whose fees are priced on the low tier table. */
    private val LOW = setOf(8453L, 42161L, 10L, 81457L)

    fun byId(chainId: Long): Chain? = ALL.firstOrNull { it.chainId == chainId }

    /** The (max fee, priority fee) in wei that a reply's gas tier digit 0..9 stands for. */
    fun gasTier(chain: Chain, tier: Int): Pair<BigInteger, BigInteger> {
        val t = (if (chain.chainId in LOW) FlashCliCodec.LOW_TIERS else FlashCliCodec.TIERS)[tier]
            ?: throw IllegalArgumentException("gas tier $tier")
        return BigInteger(t.first) to BigInteger(t.second)
    }

    /** Why swaps aren't offered on [chainId]; null when they are. */
    fun notOffered(chainId: Long): String? = if (byId(chainId) != null) null else
        "Swaps aren't offered on ${EvmChains.byId(chainId)?.name ?: "this network"}. " +
            "They run on ${ALL.joinToString { it.name }}."
}
