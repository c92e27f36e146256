package network.minutes.hardline.hlp

import android.content.Context
import network.minutes.hardline.store.Prefs
import network.minutes.hardline.store.Session

/**
 * Builds the USSD frame the user dials for an EVM payment request. The frame carries
 * the chain id and the session address, plus an optional callback number `w`.
 *
 * Without a callback number (CC "96"):  *96{r7}{address digits}{crc5}#
 *
 * With a callback number (CC "97"):  *97{r7}{lb2}{w}{address digits}{crc5}#
 *   `lb` = decimal length of w.
 *
 * `r7` is the chain id as 7 decimal digits; `crc5` is the CRC-16 of CC + body as 5 digits.
 */
object EvmFlashRequestFrame {

    /** CC without a callback number (default). */
    const val CC = "96"

    /** CC with a callback number. */
    const val CC_WITH_NUMBER = "97"

    /** CC used when the grid reports the low-buffer capability (bit 9 of gridCaps):
     *  *85{flag}{r7}[{lb2}{w}]{address digits}{crc5}#, where flag is 1 when a callback
     *  number is included and 0 otherwise. */
    const val CC_LOW = "85"

    @JvmStatic
    fun buildLow(chainId: Long, evm20: ByteArray, number: String): String {
        // A wrong-length address fails here with IllegalArgumentException, so no frame is built.
        require(evm20.size == 20) { "address" }
        // The range keeps r7 at exactly 7 digits. A larger id would print more digits under "%07d"
        // and shift every later field.
        require(chainId in 0..9_999_999L) { "chain id" }
        val r7 = String.format("%07d", chainId)
        // The flag digit comes before r7, so the parser knows whether lb2 and w follow.
        val body = if (number.isEmpty()) {
            "0$r7" + Hlp.bytesToDigits(evm20)
        } else {
            "1$r7" + String.format("%02d", number.length) +
                number + Hlp.bytesToDigits(evm20)
        }
        // The checksum covers CC plus body and leaves out the '*' and '#'.
        val csum = Hlp.crc16("$CC_LOW$body")
        // A 16-bit CRC is at most 65535, so "%05d" gives exactly five digits.
        return "*$CC_LOW$body${String.format("%05d", csum)}#"
    }

    /** Returns null when no wallet address is open. The callback number comes from Prefs
     *  ("" = none). */
    fun build(ctx: Context, chainId: Long): String? {
        val addr = Session.address ?: return null
        val addrDigits = Hlp.bytesToDigits(Hlp.hex(addr))
        val r7 = String.format("%07d", chainId)
        val number = Prefs.flashCallbackNumber(ctx)
        // Bit 9 is mask 512. When it is set, the CC "85" frame is used whether or not a callback
        // number exists.
        if ((Prefs.gridCaps(ctx) and (1 shl 9)) != 0)
            return buildLow(chainId, Hlp.hex(addr), number)
        return if (number.isEmpty()) {
            val body = "$r7$addrDigits"
            val csum = Hlp.crc16("$CC$body")
            "*$CC$body${String.format("%05d", csum)}#"
        } else {
            // This is two digits for lengths up to 99. For example, "5551234" gives "07".
            val lb = String.format("%02d", number.length)
            val body = "$r7$lb$number$addrDigits"
            val csum = Hlp.crc16("$CC_WITH_NUMBER$body")
            "*$CC_WITH_NUMBER$body${String.format("%05d", csum)}#"
        }
    }
}
