/*
 * Checks batch-payment validation through BatchValidate and BatchEstimate under Robolectric, which
 * supplies the Application that BatchNetworks.find and BatchValidate.issues take. Amount checks
 * are matched against their exact user-facing messages. Per-row issues are looked up by each Row's
 * id. The duration text is checked where minutes round into the next hour.
 */
package network.minutes.hardline.batch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BatchValidateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val btcAddr = "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4"

    @Test fun amountsAreNeverRoundedAndCoinsKeepTheirDustFloor() {
        // The padded, mixed-case code must still resolve; the !! fails the test with a null if it
        // does not.
        val usdc = BatchNetworks.find(app, " Base-USDC ")!!
        val btc = BatchNetworks.find(app, "bitcoin")!!
        assertNull(BatchValidate.amountProblem(usdc, "1.500000"))
        // Seven decimals are refused rather than rounded down to six.
        assertEquals("USDC has at most 6 decimal places.", BatchValidate.amountProblem(usdc, "0.0000001"))
        // Exponent notation is refused as a format error instead of being read as 100000.
        assertEquals("Write the amount as a plain number with a dot for decimals, for example 25.50.",
            BatchValidate.amountProblem(usdc, "1e5"))
        assertEquals("The amount must be more than zero.", BatchValidate.amountProblem(usdc, "0.00"))
        // 0.00000545 is one unit under the floor, and the floor itself passes on the next line.
        assertEquals("Too small to send on Bitcoin. The minimum is 0.00000546 BTC.",
            BatchValidate.amountProblem(btc, "0.00000545"))
        assertNull(BatchValidate.amountProblem(btc, "0.00000546"))
    }

    @Test fun rowsPastOneCallsCoinLimitAndUnbatchableNetworksAreFlagged() {
        // 21 BTC rows, then one SOL row and one unknown code, so exactly three rows should be
        // flagged: the 21st BTC row, the SOL row and the xyz row.
        val rows = (1..21).map { Row(code = "btc", address = btcAddr, amount = "0.001") } +
            Row(code = "sol", address = btcAddr, amount = "1") + Row(code = "xyz", address = btcAddr, amount = "1")
        val issues = BatchValidate.issues(app, rows)
        assertEquals(3, issues.size)
        // Index 20 is the 21st BTC row; the first 20 pass.
        assertEquals("At most 20 BTC payments fit in one call. Move the rest to another list.", issues[rows[20].id])
        assertEquals("SOL on Solana is not available in batch yet. Send it from the Send screen.", issues[rows[21].id])
        assertEquals("Unknown network \"xyz\". Use a code from the format guide, for example base-usdc or btc.",
            issues[rows[22].id])
    }

    @Test fun aRunJustUnderAnHourCarriesItsMinutesIntoTheHour() {
        // 7141 s is 119 min 1 s, and partial minutes round up, so 120 min must carry into 2 h 0
        // min. Likewise 3661 s, which is 61 min 1 s, gives 1 h 2 min.
        assertEquals("about 2 h 0 min", BatchEstimate.duration(7141))
        assertEquals("about 1 h 2 min", BatchEstimate.duration(3661))
    }
}
