/*
 * Turns a SwapIntent into one TxCall. Approvals call the token itself, wraps call the chain's
 * wrapped native contract, and swaps call the router with a multicall. A swap's multicall holds
 * two encoded calls in a fixed order. First comes an exact-input swap, single-pool when there is
 * no middle token and a packed path otherwise, whose output goes to the router sentinel. Then a
 * fee-taking sweep or unwrap pays out to the caller or to the given recipient. Selectors are
 * hashed once, when the object initialises.
 */
package network.minutes.hardline.swap

import java.math.BigInteger

import network.minutes.hardline.abi.AbiCodec
import network.minutes.hardline.abi.AbiType
import network.minutes.hardline.abi.AbiValue
import network.minutes.hardline.crypto.Keccak

/**
 * Builds the calldata for every transaction a swap intent can produce.
 */
object SwapTx {
    // Uniswap V3 periphery sentinel address (0x...02) that stands for the router itself.
    val ADDRESS_THIS: ByteArray = ByteArray(19) + byteArrayOf(2)
    /**
     * The largest uint256, 2^256 − 1, used as the approval amount when an Approve intent gives
     * none.
     */
    val MAX_UINT256: BigInteger = BigInteger.ONE.shiftLeft(256).subtract(BigInteger.ONE)

    /**
     * Takes the first four bytes of the Keccak-256 hash of the signature, so the signature must be
     * in canonical form with no spaces or the selector will not match.
     */
    private fun sel(sig: String): ByteArray = Keccak.k256(sig.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4)

    // ExactInputSingleParams tuple:
    // (address,address,uint24,address,uint256,uint256,uint160).
    private val T = AbiType.Tuple(listOf(
        AbiType.Address, AbiType.Address, AbiType.UInt(24), AbiType.Address,
        AbiType.UInt(256), AbiType.UInt(256), AbiType.UInt(160),
    ))

    /**
     * Used when the swap has no middle token; EXACT_INPUT takes the packed multi-hop path.
     */
    private val EXACT_INPUT_SINGLE = sel("exactInputSingle((address,address,uint24,address,uint256,uint256,uint160))")
    private val EXACT_INPUT = sel("exactInput((bytes,address,uint256,uint256))")
    /**
     * Each fee-taking call has a form with no recipient and a _TO form that takes one; swap picks
     * between them by whether s.recipient is null.
     */
    private val SWEEP_FEE = sel("sweepTokenWithFee(address,uint256,uint256,address)")
    private val SWEEP_FEE_TO = sel("sweepTokenWithFee(address,uint256,address,uint256,address)")
    private val UNWRAP_FEE = sel("unwrapWETH9WithFee(uint256,uint256,address)")
    private val UNWRAP_FEE_TO = sel("unwrapWETH9WithFee(uint256,address,uint256,address)")
    /**
     * The deadline word is shared by both inner calls.
     */
    private val MULTICALL = sel("multicall(uint256,bytes[])")
    private val APPROVE = sel("approve(address,uint256)")
    private val DEPOSIT = sel("deposit()")
    private val WITHDRAW = sel("withdraw(uint256)")

    private fun n(v: BigInteger) = AbiValue.Num(v)
    private fun n(v: Long) = AbiValue.Num(BigInteger.valueOf(v))
    private fun a(b: ByteArray) = AbiValue.Addr(b)

    /** A uint24 fee as three big-endian bytes, for a packed swap path. */
    private fun fee3(f: Int): ByteArray =
        byteArrayOf((f shr 16).toByte(), (f shr 8).toByte(), f.toByte())

    /**
     * A Wrap with unwrap set calls withdraw(amount) and sends no value; otherwise the amount is
     * sent as value to deposit().
     */
    fun build(i: SwapIntent): TxCall = when (i) {
        is SwapIntent.Swap -> swap(i)
        is SwapIntent.Approve -> {
            // Native resolves to the wrapped token's address, so approving Native approves the
            // wrapped token for the router.
            val token = i.token.pathAddress(i.listVersion, i.chain)
            TxCall(token, BigInteger.ZERO, APPROVE + AbiCodec.encode(
                listOf(AbiType.Address, AbiType.UInt(256)),
                listOf(a(i.chain.routerBytes), n(i.amount ?: MAX_UINT256)),
            ))
        }
        is SwapIntent.Wrap ->
            if (i.unwrap)
                TxCall(i.chain.wrappedBytes, BigInteger.ZERO,
                    WITHDRAW + AbiCodec.word(i.amount))
            else
                TxCall(i.chain.wrappedBytes, i.amount, DEPOSIT)
    }

    /**
     * Checks run before any encoding: the fee entry must exist and must not be a placeholder, and
     * the input and output addresses must differ.
     */
    private fun swap(s: SwapIntent.Swap): TxCall {
        val entry = SwapFee.entry(s.feeVer)
            ?: error("fee entry ${s.feeVer} is not in this app")
        if (entry.isPlaceholder) error("Swaps are not switched on yet (no fee address).")
        val inAddr = s.tokenIn.pathAddress(s.listVersion, s.chain)
        val outAddr = s.tokenOut.pathAddress(s.listVersion, s.chain)
        // Native against the listed wrapped token resolves to the same address on both sides, so
        // that pair ends here.
        if (inAddr.contentEquals(outAddr)) throw IllegalArgumentException("native and its wrapped token are a wrap, not a swap")

        // 1. the swap itself, paid out to the router so the second leg
        //    can take the fee from it.
        val route = if (s.mid == null) {
            // The tuple carries fee1 as the pool fee, minGross as the minimum output and 0 as the
            // price limit.
            SwapTx.EXACT_INPUT_SINGLE + AbiCodec.encode(
                listOf(T),
                listOf(AbiValue.Tup(listOf(
                    a(inAddr), a(outAddr), n(s.fee1.toLong()), a(SwapTx.ADDRESS_THIS),
                    n(s.amountIn), n(s.minGross), n(0),
                ))),
            )
        } else {
            // The path is address, fee, address, fee, address: 20+3+20+3+20 = 66 bytes; for
            // example, fee 3000 packs as 00 0B B8. If mid is set but fee2 is null, this throws.
            val path = inAddr + fee3(s.fee1) +
                (SwapTokens.byIndex(s.listVersion, s.chain.chainId, s.mid)?.bytes
                    ?: throw IllegalArgumentException("middle token not in list")) + fee3(s.fee2!!) + outAddr
            SwapTx.EXACT_INPUT + AbiCodec.encode(
                listOf(AbiType.Tuple(listOf(AbiType.Bytes, AbiType.Address,
                    AbiType.UInt(256), AbiType.UInt(256)))),
                listOf(AbiValue.Tup(listOf(
                    AbiValue.Bytes(path), a(SwapTx.ADDRESS_THIS), n(s.amountIn), n(s.minGross),
                ))),
            )
        }

        // 2. the fee-taking leg that pays out the output, in the same multicall.
        val bips = entry.bips.toLong()
        val feeRecipient = a(entry.recipientBytes)
        // Native output unwraps and every other output sweeps outAddr; each passes minGross again,
        // along with the fee bips and recipient.
        val finish = when {
            s.tokenOut == TokenRef.Native && s.recipient == null ->
                SwapTx.UNWRAP_FEE + AbiCodec.encode(
                    listOf(AbiType.UInt(256), AbiType.UInt(256), AbiType.Address),
                    listOf(n(s.minGross), n(bips), feeRecipient),
                )
            s.tokenOut == TokenRef.Native ->
                SwapTx.UNWRAP_FEE_TO + AbiCodec.encode(
                    listOf(AbiType.UInt(256), AbiType.Address, AbiType.UInt(256), AbiType.Address),
                    listOf(n(s.minGross), a(s.recipient!!), n(bips), feeRecipient),
                )
            s.recipient == null ->
                SwapTx.SWEEP_FEE + AbiCodec.encode(
                    listOf(AbiType.Address, AbiType.UInt(256), AbiType.UInt(256), AbiType.Address),
                    listOf(a(outAddr), n(s.minGross), n(bips), feeRecipient),
                )
            else ->
                SwapTx.SWEEP_FEE_TO + AbiCodec.encode(
                    listOf(AbiType.Address, AbiType.UInt(256), AbiType.Address,
                        AbiType.UInt(256), AbiType.Address),
                    listOf(a(outAddr), n(s.minGross), a(s.recipient), n(bips), feeRecipient),
                )
        }

        // The swap must come before finish in the array, since finish pays out what the swap left
        // at the router.
        val data = SwapTx.MULTICALL + AbiCodec.encode(
            listOf(AbiType.UInt(256), AbiType.Array(AbiType.Bytes, null)),
            listOf(n(s.deadline), AbiValue.Arr(listOf(AbiValue.Bytes(route), AbiValue.Bytes(finish)))),
        )
        // amountIn goes as value only for native input; any other input token sends zero.
        return TxCall(
            to = s.chain.routerBytes,
            value = if (s.tokenIn == TokenRef.Native) s.amountIn else BigInteger.ZERO,
            data = data,
        )
    }
}
