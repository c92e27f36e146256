/*
 * Turns Ledger status words into HardwareWalletException subtypes tagged with the Ledger vendor,
 * and maps each HwChain to the app name expected on the device plus the names accepted for it.
 * Callers pass the expected app name into error so that app-related failures can name the app that
 * was needed.
 */
package network.minutes.hardline.hw.ledger

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwVendor

object Ledger {
    val V: HwVendor = HwVendor.LEDGER

    /** Map a SW status to a [HardwareWalletException]. */
    fun error(sw: Int, appName: String): HardwareWalletException = when (sw) {
        // Codes mapped to InvalidData or DeviceError carry the status as four hex digits, so
        // 0x6B00 gives the message "SW 0x6b00".
        0x6700, 0x6B00              -> HardwareWalletException.InvalidData(V, "SW 0x%04x".format(sw))
        0x5515, 0x6982             -> HardwareWalletException.DeviceLocked(V)
        0x6985                     -> HardwareWalletException.UserRejected(V)
        in 0x6A84..0x6A88          -> HardwareWalletException.InvalidData(V, "SW 0x%04x".format(sw))
        0x6A80                     -> HardwareWalletException.InvalidData(V, "SW 0x%04x".format(sw))
        // This code yields WrongApp with a null third argument, while the codes on the next line
        // yield AppNotOpen.
        0x6E00                     -> HardwareWalletException.WrongApp(V, appName, null)
        0x6511, 0x6D02, 0x6E01     -> HardwareWalletException.AppNotOpen(V, appName)
        0x6601                     -> HardwareWalletException.Busy(V)
        0x6D00                     -> HardwareWalletException.AppTooOld(V, appName)
        else                       -> HardwareWalletException.DeviceError(V, "SW 0x%04x".format(sw))
    }

    fun mismatch(detail: String): HardwareWalletException.SignatureMismatch =
        HardwareWalletException.SignatureMismatch(V, detail)

    /**
     * The Ledger app name (and accepted aliases) for each [HwChain].
     * Returns (canonicalName, acceptedNames).
     */
    fun appFor(chain: HwChain): Pair<String, Set<String>> = when (chain) {
        // The first element is the canonical name, and every set also contains it, so checking a
        // reported name against the set covers the canonical name and its aliases; this when has
        // no else branch, so a new HwChain value must get its own entry before the code compiles.
        HwChain.EVM        -> Pair("Ethereum", setOf("Ethereum", "Eth"))
        HwChain.BITCOIN    -> Pair("Bitcoin", setOf("Bitcoin"))
        HwChain.LITECOIN   -> Pair("Litecoin", setOf("Litecoin"))
        HwChain.DOGECOIN   -> Pair("Dogecoin", setOf("Dogecoin"))
        HwChain.XRP        -> Pair("XRP", setOf("XRP"))
        HwChain.TRON       -> Pair("Tron", setOf("Tron"))
        HwChain.SOLANA     -> Pair("Solana", setOf("Solana"))
        HwChain.STELLAR    -> Pair("Stellar", setOf("Stellar"))
        HwChain.TEZOS      -> Pair("Tezos Wallet", setOf("Tezos Wallet", "Tezos"))
        HwChain.COSMOS     -> Pair("Cosmos", setOf("Cosmos"))
        HwChain.CARDANO    -> Pair("Cardano ADA", setOf("Cardano ADA"))
        HwChain.TON        -> Pair("TON", setOf("TON"))
        HwChain.NEAR       -> Pair("NEAR", setOf("NEAR"))
        // This chain accepts three names, the most of any entry.
        HwChain.BITCOINCASH -> Pair("Bitcoin Cash", setOf("Bitcoin Cash", "Bitcoin Cash (BCH)", "BCH"))
    }
}
