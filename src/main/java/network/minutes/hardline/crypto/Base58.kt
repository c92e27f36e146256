package network.minutes.hardline.crypto

/**
 * Base58 with the Bitcoin alphabet, and base58check (4-byte double-SHA-256 tail), for the
 * phone's own keys; the Ledger code's Base58 does the work.
 */
object Base58 {

    private val btc = network.minutes.hardline.hw.ledger.crypto.Base58.btc

    fun encode(input: ByteArray): String = btc.encode(input)

    fun checkEncode(payload: ByteArray): String = btc.checkEncode(payload)

    /** The payload without its checksum; throws on a bad character or checksum. */
    fun checkDecode(s: String): ByteArray = btc.checkDecode(s)
}
