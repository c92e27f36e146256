/*
 * Checks BatchCsv.parse on two levels: row by row, where each line keeps its source line number
 * and a problem shows in its issue text; and whole-file, where a wrong header, a header with no
 * rows, or more than 200 rows sets fileError.
 */
package network.minutes.hardline.batch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BatchCsvTest {

    @Test fun rowsAreReadAndBadLinesFlagged() {
        // The header starts with a byte-order mark and has padding and mixed case, yet fileError
        // stays null, so all three are accepted.
        val p = BatchCsv.parse(
            "\uFEFF Network, Address ,AMOUNT,note\r\n# a comment\r\n" +
                "base-usdc,0x52908400098527886E0F7030069857D2E4169EE7,25.50,March rent\r\n" +
                "btc,bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4,0.0012,\"Invoice 114, paid\"\r\n" +
                "eth,0x8617E340B3D01FA5F11F306F4090FD50E238070D,0.015\r\n" +
                "eth,0xabc,1,a,b\r\n" +
                "btc,\"bc1q,0.1,open\r\n"
        )
        assertNull(p.fileError)
        // Numbers are 1-based over the raw text: header 1, comment 2, so the five data rows are
        // 3–7 and the comment gives no row.
        assertEquals(listOf(3, 4, 5, 6, 7), p.rows.map { it.line })
        // The quoted note keeps its inner comma.
        assertEquals("Invoice 114, paid", p.rows[1].note)
        // A 3-column row under the 4-column header is fine; 5 columns and an open quote are flagged.
        assertEquals(listOf("", "", ""), p.rows.take(3).map { it.issue })
        assertTrue(p.rows[3].issue.startsWith("Expected 4 columns"))
        assertEquals("A quote is not closed on this line.", p.rows[4].issue)
        // With an unclosed quote, the raw line lands whole in address.
        assertEquals("btc,\"bc1q,0.1,open", p.rows[4].address)
    }

    @Test fun unusableFilesAreRefusedWhole() {
        // Any header other than the expected one refuses the file.
        assertTrue(BatchCsv.parse("to,amount\n0xabc,1").fileError!!.startsWith("The first line must be"))
        // Blank lines after the header are not counted as payments.
        assertEquals("That file has the header but no payments.", BatchCsv.parse(BatchCsv.HEADER + "\n\n").fileError)
        // 201 rows, one past the 200 limit.
        val many = (1..201).joinToString("\n") { "eth,0x8617E340B3D01FA5F11F306F4090FD50E238070D,1," }
        assertEquals("That file has more than 200 payments. Split it into smaller lists.",
            BatchCsv.parse(BatchCsv.HEADER + "\n" + many).fileError)
    }
}
