package network.minutes.hardline.hlp

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Overspend-protection helpers working on raw balance readings.
 *
 * A newer reading replaces the current bar ONLY when it wins on BOTH `atMs` (strictly newer)
 * and `raw` (strictly greater).
 */
object NanoGuard {
  /**
   * Binding bar: [rowShielded] when there is no [seenShielded] or when it is both newer and
   * greater; otherwise [seenShielded].
   */
  @JvmStatic
  fun bar(seenShielded: Seen?, rowShielded: Seen?): Seen? = when {
    // With no seen reading, the row reading is used even when it is null.
    seenShielded == null -> rowShielded
    // Both comparisons are strict. A row that is newer but not larger, or larger but older, leaves
    // the seen bar in place.
    rowShielded != null && rowShielded.atMs > seenShielded.atMs &&
      rowShielded.raw > seenShielded.raw -> rowShielded
    else -> seenShielded
  }

  /**
   * True when the synced balance is below the required amount: the seen amount, or for
   * approximate readings the seen amount net of a 0.001% tolerance.
   */
  @JvmStatic
  fun needsConfirm(seenShielded: Seen?, syncedRaw: BigInteger): Boolean {
    // Without a seen reading no confirmation is required.
    val seen = seenShielded ?: return false
    val req = if (!seen.approx) {
      seen.raw
    } else {
      // Integer division truncates. raw 1,000,000 gives slack 10 and req 999,990. Any raw below
      // 100,000 gives slack 0.
      val slack = seen.raw.divide(BigInteger.valueOf(100_000L))
      seen.raw.subtract(slack)
    }
    return syncedRaw < req
  }

  data class Seen(val raw: BigInteger, val atMs: Long, val approx: Boolean)

  /** Parses a decimal display amount into raw units (30 decimal places, truncated);
   * null when missing, unparseable or negative. */
  @JvmStatic
  fun rawOf(display: String?): BigInteger? = try {
    /**
     * A null display throws here and yields null. "1.5" becomes 1.5 × 10^30. Digits past the 30th
     * place are dropped.
     */
    BigDecimal(display!!.trim()).movePointRight(30)
      .takeIf { it.signum() >= 0 }?.setScale(0, RoundingMode.DOWN)?.toBigIntegerExact()
  } catch (_: Exception) {
    null
  }
}
