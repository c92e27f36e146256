/*
 * Checks mnemonic-to-seed derivation against a BIP-39 vector. It then feeds the seed to
 * CrossLink.wordsItems and compares the first receive address of each listed chain with what other
 * wallets derive for the well-known "abandon ... about" phrase. Each item's one-character tag
 * identifies its chain.
 */
package network.minutes.hardline.crypto

import network.minutes.hardline.hlp.CrossLink
import org.junit.Assert.assertEquals
import org.junit.Test

class Bip32Test {

    /**
     * Eleven "abandon " words, each with its trailing space, then "about" give a single-spaced
     * 12-word phrase.
     */
    private val abandon = "abandon ".repeat(11) + "about"

    /**
     * Lowercase hex, two digits per byte; %02x on a Byte prints negative bytes as two digits too.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test fun seedFromPhraseAndPassphrase() {
        // BIP-39 reference vector (passphrase "TREZOR").
        assertEquals(
            "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
            hex(Bip39.seed(abandon, "TREZOR")),
        )
    }

    @Test fun phraseGivesEachChainsReceiveAddress() {
        // The "abandon ... about" wallet's first addresses as other wallets derive them (BIP-84
        // for BTC and LTC, BIP-44 for the rest, SLIP-10 for Solana and Stellar).
        val items = CrossLink.wordsItems(Bip39.seed(abandon, ""), 0, null).associate { it.tag to it.address }
        // filterKeys limits the comparison to these ten tags, so any further chains that
        // wordsItems returns do not fail the test.
        assertEquals(mapOf(
            'e' to "0x9858effd232b4033e47d90003d41ec34ecaeda94",
            'b' to "bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu",
            'l' to "ltc1qjmxnz78nmc8nq77wuxh25n2es7rzm5c2rkk4wh",
            'd' to "DBus3bamQjgJULBJtYXpEzDWQRwF5iwxgC",
            'h' to "qqyx49mu0kkn9ftfj6hje6g2wfer34yfnq5tahq3q6",
            'x' to "rHsMGQEkVNJmpGWs8XUBoTBiAAbwxZN5v3",
            't' to "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH",
            's' to "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk",
            'c' to "cosmos19rl4cm2hmr8afy4kldpxz3fka4jguq0auqdal4",
            'g' to "GB3JDWCQJCWMJ3IILWIGDTQJJC5567PGVEVXSCVPEQOTDN64VJBDQBYX",
        ), items.filterKeys { it in "eblhdxtscg" })
    }
}
