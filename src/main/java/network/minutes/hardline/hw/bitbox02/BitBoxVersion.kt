/*
 * Holds a firmware version as three numbers, ordered numerically field by field and printed back
 * as dotted text.
 */
package network.minutes.hardline.hw.bitbox02

/**
 * Three numbers, compared as versions field by field.
 */
data class BitBoxVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<BitBoxVersion> {
    /**
     * Numeric per field, so 9.9.0 sorts before 9.16.0.
     */
    override fun compareTo(other: BitBoxVersion): Int =
        compareValuesBy(this, other, BitBoxVersion::major, BitBoxVersion::minor, BitBoxVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /** Accepts "9.20.4" and "v9.20.4", ignoring any "-" or "+" suffix. */
        fun parse(s: String): BitBoxVersion {
            // For example, "v9.20.4-rc1" becomes "9.20.4" and splits into three parts.
            val parts = s.trim().removePrefix("v").substringBefore('-').substringBefore('+').split('.')
            require(parts.size == 3) { "bad version $s" }
            // toInt throws NumberFormatException on any non-numeric part.
            return BitBoxVersion(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }
    }
}
