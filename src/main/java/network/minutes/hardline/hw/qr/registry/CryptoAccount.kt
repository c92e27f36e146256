/*
 * Converts an account to and from a CBOR integer-keyed map. Key 1 is the master fingerprint as an
 * unsigned integer, and key 2 is an array of output descriptors, each wrapped in the output tag.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * `crypto-account` (tag 311) — a set of [CryptoOutput] descriptors together with their master fingerprint.
 */
class CryptoAccount(
    val masterFingerprint: Long,
    val outputs: List<CryptoOutput>,
) {
    fun toCbor(): Cbor = Cbor.intMap(
        1L to Cbor.uint(masterFingerprint),
        2L to Cbor.array(outputs.map { Cbor.tag(Tags.OUTPUT, it.toCbor()) }),
    )

    companion object {
        fun fromCbor(c: Cbor): CryptoAccount {
            val m = c.untagOptional(Tags.ACCOUNT).asMap()
            // Both keys are required, and a missing one throws CborException. An empty output
            // array is still accepted.
            return CryptoAccount(
                masterFingerprint = m[1L]?.asLong() ?: throw CborException("account without master fingerprint"),
                outputs = m[2L]?.asArray()?.map { CryptoOutput.fromCbor(it) } ?: throw CborException("account without outputs"),
            )
        }
    }
}
