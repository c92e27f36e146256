/*
 * Reads and writes a CBOR map holding a master fingerprint, a list of HD keys and optional device
 * texts. Encoding wraps each key with CryptoHdKey.tagged, and decoding hands every array element
 * to CryptoHdKey.fromCbor, which accepts keys with or without that tag. The outer multi-accounts
 * tag is optional on read, and toCbor writes none.
 */
package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * crypto-multi-accounts: several account keys under one master fingerprint.
 *
 *   crypto-multi-accounts = {
 *     1: master-fingerprint : uint
 *     2: keys               : [* #6.303(crypto-hdkey)]
 *     ? 3: device           : text
 *     ? 4: device-id        : text
 *     ? 5: version          : text
 *   }
 */
class CryptoMultiAccounts(
    val masterFingerprint: Long,
    val keys: List<CryptoHdKey>,
    val device: String? = null,
    val deviceId: String? = null,
    val version: String? = null,
) {
    /**
     * Keys are written in list order, each wrapped in #6.303 so it can be nested.
     */
    fun toCbor(): Cbor = Cbor.intMap(
        1L to Cbor.uint(masterFingerprint),
        2L to Cbor.array(keys.map { it.tagged() }),
        3L to device?.let(Cbor::text),
        4L to deviceId?.let(Cbor::text),
        5L to version?.let(Cbor::text),
    )

    companion object {
        fun fromCbor(c: Cbor): CryptoMultiAccounts {
            val m = c.untagOptional(Tags.MULTI_ACCOUNTS).asMap()
            val fingerprint =
                m[1L]?.asLong() ?: throw CborException("multi-accounts without master fingerprint")
            // One malformed key fails the whole record through the CborException from
            // CryptoHdKey.fromCbor, while an empty array yields an empty key list.
            val keys = m[2L]?.asArray()?.map(CryptoHdKey::fromCbor)
                ?: throw CborException("multi-accounts without keys")
            return CryptoMultiAccounts(
                masterFingerprint = fingerprint,
                keys = keys,
                device = m[3L]?.asText(),
                deviceId = m[4L]?.asText(),
                version = m[5L]?.asText(),
            )
        }
    }
}
