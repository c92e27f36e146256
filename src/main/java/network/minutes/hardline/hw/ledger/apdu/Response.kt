package network.minutes.hardline.hw.ledger.apdu

/** APDU response: payload data and the trailing status word. */
class Response(val data: ByteArray, val sw: Int) {
    /**
     * Only exactly 0x9000 counts as success; every other status word fails.
     */
    val ok get() = sw == 0x9000
}
