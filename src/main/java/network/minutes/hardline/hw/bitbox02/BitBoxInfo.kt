/*
 * Parses the device's OP_INFO reply into a version, a product kind, a lock flag and an optional
 * initialized flag, reading fixed offsets after a length-prefixed version string. Any malformed
 * byte array makes parse throw IllegalArgumentException instead of returning a partial result.
 */
package network.minutes.hardline.hw.bitbox02

/** Parsed OP_INFO response. */
class BitBoxInfo(
    val version: BitBoxVersion,
    val product: BitBoxProduct,
    val unlocked: Boolean,
    /** Non-null only when the response carries the initialized byte; true once the device has been initialized. */
    val initialized: Boolean?,
) {
    companion object {
        /** Parses the OP_INFO payload (server_version_len | server_version | product | edition | unlocked byte [| initialized byte]). */
        fun parse(info: ByteArray): BitBoxInfo {
            require(info.isNotEmpty()) { "empty info" }
            val versionLen = info[0].toInt() and 0xff
            // Needs the length byte, the version string, then the product, edition and unlocked
            // bytes; with versionLen 6 the array must hold at least 10 bytes.
            require(info.size >= 1 + versionLen + 3) { "short info" }
            val version = BitBoxVersion.parse(String(info, 1, versionLen, Charsets.US_ASCII))
            val product = info[1 + versionLen].toInt()
            val edition = info[2 + versionLen].toInt()
            // Unrecognized product and edition pairs become UNKNOWN rather than failing the parse.
            val prod = when {
                product == 0x00 && edition == 0x00 -> BitBoxProduct.MULTI
                product == 0x00 && edition == 0x01 -> BitBoxProduct.BTC_ONLY
                product == 0x02 && edition == 0x00 -> BitBoxProduct.NOVA_MULTI
                product == 0x02 && edition == 0x01 -> BitBoxProduct.NOVA_BTC_ONLY
                else -> BitBoxProduct.UNKNOWN
            }
            val unlocked = when (info[3 + versionLen].toInt()) {
                0x00 -> false
                0x01 -> true
                else -> throw IllegalArgumentException("bad unlocked byte")
            }
            // Only a byte after the unlocked byte is read as initialized; with versionLen 6, a
            // size-11 array reads index 10, while size 10 yields null.
            val initialized = if (info.size > 4 + versionLen) when (info[4 + versionLen].toInt()) {
                0x00 -> false
                0x01 -> true
                else -> throw IllegalArgumentException("bad initialized byte")
            } else null
            return BitBoxInfo(version, prod, unlocked, initialized)
        }
    }
}
