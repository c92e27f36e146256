package network.minutes.hardline.swap

import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.line.Line
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class QuoteReplyTest {
    private val me = "0x1111111111111111111111111111111111111111"

    /** The screener's reassembly of a series of calls back (FlashCliCodec v2). */
    private fun blobOf(calls: List<String>): ByteArray {
        // The first call must be a v2 sync header whose format version matches QuoteReply's.
        val head = FlashCliCodec.parseSyncHeaderV2(calls[0])!!
        assertEquals(QuoteReply.FMT_VER, head.fmtVer)
        var buf = ""
        for (c in calls.drop(1)) {
            val d = FlashCliCodec.parseSyncDataV2(c)!!
            // Every data call must be accepted as an append to what came before, in order.
            assertEquals(FlashCliCodec.V2Assembly.Act.APPEND, FlashCliCodec.V2Assembly.offer(buf, d))
            buf += d.data
        }
        // The cast fails the test if the assembled calls don't form a complete blob.
        return (FlashCliCodec.V2Assembly.finish(head, buf) as FlashCliCodec.V2Assembly.Result.Blob).bytes
    }

    @Test fun aQuoteRequestByCallComesBackAsTheQuoteForThatRequestOnly() {
        val eth = SwapChains.byId(1)!!
        val usdc = TokenRef.Listed(SwapTokens.list(1, 1)!!.first { it.symbol == "USDC" }.index)
        val line = Line { _, _ -> Unit }
        line.prices["ETH"] = BigDecimal(3000); line.prices["USDC"] = BigDecimal.ONE
        line.balances[me] = BigDecimal("0.2"); line.nonces[1L to me] = 7
        // 10^18 shifted right by one is 5·10^17 wei, which is 0.5 ETH.
        val half = BigInteger.TEN.pow(18).shiftRight(1)
        val req = QuoteRequest.build(eth, 1, TokenRef.Native, usdc, half, QuoteRequest.Options(), Hlp.hex(me), "15551234567")
        // The frame's leading "*" and trailing "#" are stripped before the line reads it.
        val blob = blobOf(line.replies(req.frame.removePrefix("*").removeSuffix("#")))

        val q = QuoteReply.decode(blob, req.reqTag, 1, 1, TokenRef.Native, usdc) as QuoteReply.Result.Quote
        // 0.5 ETH at 3000, less the 0.3% pool fee, in USDC's 6 decimals; more than the 0.2 ETH held.
        assertEquals(BigInteger("1495500000"), q.amountOut)
        // No allowance is needed because the sold side is the native coin.
        assertEquals(QuoteReply.Allowance.NOT_NEEDED, q.allowance)
        assertFalse(q.balanceOk)
        assertEquals(7L, q.nonce)
        // Flipping the tag's low bit makes any other request's tag fail decoding with Bad.
        assertThrows(QuoteReply.Bad::class.java) { QuoteReply.decode(blob, req.reqTag xor 1, 1, 1, TokenRef.Native, usdc) }

        // A pair the line has no pool for is refused with the request's tag.
        val dai = TokenRef.Listed(SwapTokens.list(1, 1)!!.first { it.symbol == "DAI" }.index)
        val none = QuoteRequest.build(eth, 1, usdc, dai, half, QuoteRequest.Options(3000, true), Hlp.hex(me))
        val refused = QuoteReply.decode(blobOf(line.replies(none.frame.removePrefix("*").removeSuffix("#"))),
            none.reqTag, 1, 1, usdc, dai) as QuoteReply.Result.Refused
        // The refusal still decodes under this request's tag and carries status 1.
        assertEquals(1, refused.status)
    }
}
