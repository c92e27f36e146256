package network.minutes.hardline.hw.qr.registry

import network.minutes.hardline.hw.qr.cbor.Cbor
import network.minutes.hardline.hw.qr.cbor.CborException

/**
 * crypto-output: a chain of script-expression tags wrapped around a
 * crypto-hdkey. Accepted script tags are 400 to 407 and 409; the key is
 * tagged #6.303 or #6.40303.
 */
class CryptoOutput(
    /** Script-tag chain from outermost to innermost. */
    val scriptTags: List<Long>,
    /** The key under the tag chain, or null when none was found. */
    val key: CryptoHdKey?,
) {
    /** The script expression: "wpkh", "sh-wpkh", "pkh", "tr" or a tag path. */
    val scriptKind: String
        get() = when {
            // Only exact chains get a name. Any other chain falls through to its tags joined by
            // "/", for example "400/404" reversed would not match.
            scriptTags == listOf(Tags.WPKH) -> "wpkh"
            scriptTags == listOf(Tags.SH, Tags.WPKH) -> "sh-wpkh"
            scriptTags == listOf(Tags.PKH) -> "pkh"
            scriptTags == listOf(Tags.TR) -> "tr"
            else -> scriptTags.joinToString("/")
        }

    /** The record entry, re-tagged: the tag chain around a [303] key. */
    fun toCbor(): Cbor {
        // Throws when the key is null. The key is always re-tagged 303 even if it was read as
        // 40303, and no 308 wrapper is added.
        val innermost = key?.tagged() ?: error("no key")
        // Folding from the innermost tag outward leaves the first list entry outermost, for
        // example [400, 404] gives 400(404(303(key))).
        return scriptTags.reversed().fold(innermost) { acc, tag -> Cbor.tag(tag, acc) }
    }

    companion object {
        private val SCRIPT_TAGS =
            setOf(
                Tags.SH, Tags.WSH, Tags.PK, Tags.PKH, Tags.WPKH, Tags.COMBO, Tags.MULTI,
                Tags.SORTEDMULTI, Tags.TR,
            )

        fun fromCbor(c0: Cbor): CryptoOutput {
            // The outer 308 tag is optional.
            var c = c0.untagOptional(Tags.OUTPUT)
            val scriptTags = mutableListOf<Long>()
            // Tags are collected outermost first. The walk stops at the first tag outside
            // SCRIPT_TAGS, so 408 ends the chain.
            while (c is Cbor.Tag && c.tag in SCRIPT_TAGS) {
                scriptTags += c.tag
                c = c.item
            }
            if (scriptTags.isEmpty()) throw CborException("output without script expression")
            // Anything under the chain other than a 303 or 40303 tag leaves the key null instead
            // of throwing.
            val key = (c as? Cbor.Tag)?.takeIf { it.tag == Tags.HDKEY || it.tag == Tags.HDKEY_V2 }
                ?.let { CryptoHdKey.fromCbor(it) }
            return CryptoOutput(scriptTags, key)
        }
    }
}
