package network.minutes.hardline.crypto

/**
 * Static Cardano protocol parameters and slot/TTL helpers.
 */
object AdaParams {

  /** A Cardano protocol-parameter set. */
  data class Set(val minFeeA: Long, val minFeeB: Long, val coinsPerUtxoByte: Long, val maxTxSize: Long)

  /** Parameter sets keyed by integer id. */
  @Suppress("UNUSED")
  val TABLE: Map<Int, Set> = mapOf(
    1 to Set(44L, 155381L, 4310L, 16384L),
  )

  /** The set for [era], or null if none is listed. */
  fun of(era: Int): Set? = TABLE[era]

  /**
   * slotAt counts one slot per second from this anchor.
   */
  const val SHELLEY_ANCHOR: Long = 1591566291L           // slot 0 is at this unix time
  const val BUILD_FLOOR_S: Long = 1791590400L            // earliest unix time ttlAt accepts
  const val TTL_SLOTS: Long = 7200L                      // tx validity window (≈ 2 hours at one slot per second)

  /** Cap on the absolute fee of a single build. */
  const val MAX_FEE_LOVELACE: Long = 2_000_000           // 2 ADA

  /** Slot for a unix [ts], counted from [SHELLEY_ANCHOR]. */
  fun slotAt(ts: Long): Long = ts - SHELLEY_ANCHOR

  /**
   * Validity slot = current slot + [TTL_SLOTS], or null if [tsSeconds] is below [BUILD_FLOOR_S].
   */
  @Suppress("UNUSED")
  fun ttlAt(tsSeconds: Long): Long? {
    if (tsSeconds < BUILD_FLOOR_S) return null
    // For example, ts = BUILD_FLOOR_S gives slot 200_024_109, which becomes 200_031_309 after
    // adding TTL_SLOTS.
    return slotAt(tsSeconds) + TTL_SLOTS
  }
}
