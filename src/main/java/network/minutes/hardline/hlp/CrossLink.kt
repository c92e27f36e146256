package network.minutes.hardline.hlp

import java.security.MessageDigest
import network.minutes.hardline.crypto.Ada
import network.minutes.hardline.crypto.Base58
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Btc
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.crypto.Sol
import network.minutes.hardline.crypto.Trx
import network.minutes.hardline.crypto.Xrp
import org.bouncycastle.crypto.digests.RIPEMD160Digest

/**
 * Derives the wallet destinations of one seed for every supported chain,
 * as credit-link items keyed by a single-character form code.
 */
object CrossLink {

    /** Display names by single-character form code. */
    private val NAMES = mapOf(
        'b' to "Bitcoin",
        'l' to "Litecoin",
        'd' to "Dogecoin",
        'x' to "XRP",
        't' to "Tron",
        's' to "Solana",
        'a' to "Cardano",
        'c' to "Cosmos",
        'g' to "Stellar",
        'z' to "Tezos",
        'n' to "NEAR",
        'o' to "TON",
        'h' to "Bitcoin Cash",
        'k' to "Nano",
        'm' to "Night",
    )

    /**
     * Adding this to an index marks it hardened, so 44' becomes 0x8000002C.
     */
    private const val HARDENED_OFFSET = 0x80000000L

    /** RIPEMD-160 over SHA-256. */
    private fun hash160(b: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256").digest(b)
        val digest = RIPEMD160Digest()
        digest.update(sha, 0, sha.size)
        // RIPEMD-160 output is always 20 bytes.
        val out = ByteArray(20)
        digest.doFinal(out, 0)
        return out
    }

    /** `e` records one destination shared by Ethereum and every EVM network, all-lowercase. */
    fun evmItem(address: String): CreditLink.Item =
        CreditLink.Item('e', "Ethereum and EVM networks", address.lowercase())

    /**
     * Every wallet destination derived from `seed` at address index `addr`;
     * Cardano is derived from `xpubCbor` and skipped when it is null.
     * A chain whose derivation fails or yields a blank address contributes nothing.
     */
    fun wordsItems(seed: ByteArray, addr: Long, xpubCbor: ByteArray?): List<CreditLink.Item> {
        val out = ArrayList<CreditLink.Item>()
        // Added outside add() so it is always first, and an exception here is not caught: it
        // aborts the whole call instead of dropping one chain.
        out.add(evmItem(Hlp.toHex(Secp.ethAddress(Bip32.ethKey(seed, addr)))))
        fun add(form: Char, derive: () -> String?) {
            // Only Exception is caught, so a failing chain is left out rather than failing the
            // rest; an Error still propagates.
            val destination = try { derive() } catch (_: Exception) { null }
            if (!destination.isNullOrBlank())
                // A form with no display name falls back to the form character itself.
                out.add(CreditLink.Item(form, NAMES[form] ?: form.toString(),
                    CreditLink.entryOf(form, destination)))
        }
        // Items appear in the order these calls are made.
        add('b') { Btc.bitcoin(seed, addr) }
        add('l') { Btc.litecoin(seed, addr) }
        add('d') { // Dogecoin: P2PKH at m/44'/3'/0'/0/addr with version byte 0x1e
            val key = Bip32.derivePath(seed, longArrayOf(
                HARDENED_OFFSET + 44, HARDENED_OFFSET + 3, HARDENED_OFFSET,
                0, addr)).key
            // The payload is 21 bytes, the version byte followed by the 20-byte hash160.
            Base58.checkEncode(byteArrayOf(0x1e) + hash160(Secp.pubCompressed(key)))
        }
        add('x') { Xrp.address(seed, addr) }
        add('t') { Trx.address(seed, addr) }
        add('s') { Sol.address(seed, addr) }
        // Null xpubCbor makes let return null, so Cardano is skipped.
        add('a') { xpubCbor?.let { Ada.address(it, 0, addr, 1) } }
        add('c') { AcctChains.address(AcctChains.Chain.ATOM, seed, addr) }
        add('g') { AcctChains.address(AcctChains.Chain.XLM, seed, addr) }
        add('z') { AcctChains.address(AcctChains.Chain.XTZ, seed, addr) }
        add('n') { AcctChains.address(AcctChains.Chain.NEAR, seed, addr) }
        add('o') { AcctChains.address(AcctChains.Chain.TON, seed, addr) }
        add('h') { Bch.address(seed, addr) }
        add('k') { Nano.address(seed, addr) }
        add('m') { Midnight.address(seed, addr) }
        return out
    }
}
