package network.minutes.hardline.line

import android.content.Context
import android.telecom.TelecomManager
import java.math.BigDecimal
import java.math.BigInteger
import network.minutes.hardline.hlp.FlashCliCodec
import network.minutes.hardline.hlp.Hlp
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the line, the telephone server that answers the app's calls (a server that
 * commands other machines, so not rebuilt). Under Robolectric it takes the last call the app
 * placed (ShadowTelecomManager records placeCall), reads the frame keyed after the line's number,
 * checks its CRC with the app's own Hlp.crc16, and calls back as the line does: [callBack]
 * (ScreeningService.intake, the app's entry for a call back) gets the reply digits in
 * FlashCliCodec's formats. It holds a balance per
 * address and the next nonce per address with one fee tier; a signed EVM transaction is
 * "included" with its hash mod 10^6; a frame whose CRC fails is "not read, CRC".
 */
class Line(private val callBack: (Context, String) -> Any) {

    /** Balances in whole coins, by address. */
    val balances = HashMap<String, BigDecimal>()

    /** Next nonce by address (0 when not held), and the fee tier every sync reply carries. */
    val nonces = HashMap<String, Long>()
    var tier = 2

    /** The frames of the calls answered so far. */
    val heard = ArrayList<String>()

    /** The frame of the app's last call: what follows the line's number and pauses, up to its '#'. */
    fun lastFrame(c: Context): String? {
        val call = shadowOf(c.getSystemService(TelecomManager::class.java)).lastOutgoingCall ?: return null
        val dial = call.address.schemeSpecificPart ?: return null
        return dial.substringAfter(",").trimStart(',').substringBefore('#', "").removePrefix("*").takeIf { it.isNotEmpty() }
    }

    /** Answers the app's last call; returns the reply digits it called back with. */
    fun answer(c: Context): String? {
        val frame = lastFrame(c) ?: return null
        heard += frame
        val reply = reply(frame)
        callBack(c.applicationContext, reply)
        return reply
    }

    /** The reply to one frame (code, body and 5-digit CRC, without '*' and '#'). */
    fun reply(frame: String): String {
        val body = frame.dropLast(5)
        if (frame.length < 7 || Hlp.crc16(body).toString().padStart(5, '0') != frame.takeLast(5))
            return FlashCliCodec.REQUEST_NOT_READ_MARKER + FlashCliCodec.NOT_READ_CRC + "000000"
        val code = body.take(2)
        return when {
            code == "96" || code == "97" || code == "85" -> {
                val nonce = addressIn(body, nonces.keys)?.let { nonces[it] } ?: 0L
                FlashCliCodec.FLASH_DID + "%06d".format(nonce) + tier
            }
            code == "10" -> {
                // "1" + activity 0 + 2-digit chain + 3-digit byte count + the raw transaction.
                val raw = FlashCliCodec.digitsToBytes(body.substring(4))
                val ref = BigInteger(Hlp.evmTxid(raw).removePrefix("0x"), 16).mod(FlashCliCodec.CONF_REF_MOD)
                FlashCliCodec.CONFIRM_MARKER + FlashCliCodec.CONF_SUBTYPE_INCLUSION + "%06d".format(ref)
            }
            else -> FlashCliCodec.BALANCE_MARKER + balanceDigits(addressIn(body, balances.keys)?.let { balances[it] } ?: BigDecimal.ZERO)
        }
    }

    /** The held address whose digits (Hlp.bytesToDigits) stand in the frame. */
    private fun addressIn(body: String, held: Set<String>): String? =
        held.firstOrNull { body.contains(Hlp.bytesToDigits(Hlp.hex(it))) }

    /** exp(1) + mantissa(6), value = mantissa x 10^(exp - 6). */
    private fun balanceDigits(v: BigDecimal): String {
        for (exp in 0..9) {
            val m = v.scaleByPowerOfTen(6 - exp)
            if (m.signum() == 0) return "0000000"
            if (m < BigDecimal(1_000_000)) return "$exp" + "%06d".format(m.toBigInteger())
        }
        return "9999999"
    }
}
