package network.minutes.hardline.hlp

/**
 * The destination byte of an XRP state (GridCaps.XRP_DEST_FLAGS): bits 0–1 the destination's
 * state (0 unknown, 1 funded account, 2 no account yet, so the send must fund the reserve),
 * bits 2–4 its flags (1 requires a destination tag, 2 disallows XRP, 4 deposit authorisation).
 */
object XrpReserve {

    fun validDestByte(b: Int): Boolean = b in 0..31 && destStateOf(b) != 3

    fun destStateOf(b: Int): Int = b and 3

    fun destFlagsOf(b: Int): Int = (b shr 2) and 7
}
