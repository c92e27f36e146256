package network.minutes.hardline.store

import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Bip39
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hlp.CreditLink
import network.minutes.hardline.hlp.Hlp
import network.minutes.hardline.hw.HwDescriptor
import network.minutes.hardline.hw.HwLink
import java.math.BigInteger
import java.security.MessageDigest

/** The wallet's unlocked state. */
object Session {
    /** The BIP-39 seed of a software session; null when locked or on hardware. */
    var seed: ByteArray? = null
        private set
    /** The attached hardware wallet, or null for a seed-phrase session.
     *  Mutually exclusive with [seed]. */
    var hw: HwDescriptor? = null
        private set
    /**
     * This is empty for the standard vault and for hardware. A hidden session gets tagOf of its
     * account-0 address.
     */
    var seedTag: String = ""; private set
    var lastTag: String? = null; private set

    /** Non-secret session state: the active account, its derived address,
     *  and whether this session runs on a passphrase (hidden vault).
     *  Reset by [clear]. */
    var index: Long = 0L; private set
    var address: String? = null; private set
    var hidden: Boolean = false; private set

    /** Normal unlock. phrase + passphrase ("" = standard vault). */
    fun unlock(mnemonic: String, passphrase: String, startIndex: Long = 0) {
        // hw is cleared first because addressAt prefers a hardware descriptor, and switch_ below
        // must derive from the new seed.
        hw = null
        seed = Bip39.seed(mnemonic, passphrase)
        hidden = passphrase.isNotEmpty()
        // The tag is derived from account-0's address, hashed, so no secret
        // is involved.
        seedTag = if (hidden) tagOf(addressAt(0)) else ""
        switch_(startIndex)
    }

    /** Attach a hardware wallet's descriptor (no seed on the phone). Replaces
     *  any software session; falls back to the first account when
     *  [startIndex] is not one of the device's accounts. */
    fun openHardware(d: HwDescriptor, startIndex: Long = 0) {
        seed = null; hidden = false; seedTag = ""
        hw = d
        switch_(if (d.account(startIndex) != null) startIndex else d.accounts.first().index)
    }

    fun isHardware(): Boolean = hw != null

    /**
     * In a hidden session, every address made active is also handed to HiddenStore.
     */
    fun switch_(i: Long) { index = i; address = addressAt(i); if (hidden) address?.let { HiddenStore.addAddresses(listOf(it)) } }

    fun addressAt(i: Long): String {
        // A hardware session answers from the descriptor and fails when that account was not read.
        hw?.let { return it.primaryAddress(i) ?: error("hardware account $i not read") }
        return Hlp.toHex(Secp.ethAddress(Bip32.ethKey(seed ?: error("locked"), i)))
    }

    fun isOpen() = seed != null || hw != null

    /** Signing key of the active account; software sessions only. */
    fun priv(): BigInteger {
        if (hw != null) error("hardware wallet: no key on this phone")
        return Bip32.ethKey(seed ?: error("locked"), index)
    }

    /** Drops the session. Remembers [seedTag] as [lastTag] first if a session
     *  was open. */
    fun clear() {
        // Only an open session updates lastTag, so a second clear keeps the tag of the last open
        // session.
        if (isOpen()) lastTag = seedTag
        HiddenStore.close()
        seed = null; hw = null; address = null
        index = 0; hidden = false; seedTag = ""
        CreditLink.last = null
        HwLink.closeAll()
    }

    /** Short wallet tag: the first 12 hex chars of the SHA-256 of the
     *  lowercased account-0 address. */
    @JvmStatic
    fun tagOf(account0Address: String): String =
        Hlp.toHex(
            MessageDigest.getInstance("SHA-256")
                .digest(account0Address.lowercase().toByteArray(Charsets.US_ASCII))
        ).removePrefix("0x").lowercase().take(12)
}
