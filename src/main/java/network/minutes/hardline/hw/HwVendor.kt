package network.minutes.hardline.hw

/**
 * The hardware-wallet vendors Hardline knows how to talk to, as string ids.
 */
object HwVendor {
    /**
     * These exact, case-sensitive strings are the keys HwVendors registers openers under and that
     * label, isQr, of and companionApp compare against.
     */
    const val LEDGER = "ledger"
    const val TREZOR = "trezor"
    const val BITBOX = "bitbox02"

    // QR "air-gapped" vendors. They're opened via HwVendors.airGapOpener (a different API shape from
    // the USB/BLE [HwVendors.opener]).
    const val KEYSTONE = "keystone"
    const val PASSPORT = "passport"
    // Blockstream Jade — air-gapped over QR like the two above.
    const val JADE = "jade"

    /** The default human-form label for a vendor id. */
    @JvmStatic
    fun label(v: String): String = when (v) {
        // An id with no branch here falls back to the generic phrase instead of failing.
        LEDGER -> "Ledger"
        TREZOR -> "Trezor"
        JADE -> "Jade"
        KEYSTONE -> "Keystone"
        BITBOX -> "BitBox02"
        PASSPORT -> "Passport"
        else -> "hardware wallet"
    }

    /** Whether [v] is an air-gapped vendor (see [HwVendors.airGapOpener]) rather than a USB/BLE one. */
    @JvmStatic
    fun isQr(v: String): Boolean = v == KEYSTONE || v == PASSPORT || v == JADE

    /** Maps a native-lib [network.minutes.hardline.hw.core.HwVendor] to our string id, or null if it isn't one we use. */
    @JvmStatic
    fun of(core: network.minutes.hardline.hw.core.HwVendor): String? = when (core) {
        network.minutes.hardline.hw.core.HwVendor.LEDGER -> LEDGER
        network.minutes.hardline.hw.core.HwVendor.TREZOR -> TREZOR
        network.minutes.hardline.hw.core.HwVendor.BITBOX -> BITBOX
        network.minutes.hardline.hw.core.HwVendor.KEYSTONE -> KEYSTONE
        network.minutes.hardline.hw.core.HwVendor.PASSPORT -> PASSPORT
        // Any other core vendor maps to null, so callers must handle a vendor with no string id.
        network.minutes.hardline.hw.core.HwVendor.JADE -> JADE
        else -> null
    }

    /**
     * The name of the Ledger app to open on the device before signing this [chain].
     */
    @JvmStatic
    fun ledgerApp(chain: HwChain): String = when (chain) {
        // There is no else branch, so a new HwChain value will not compile until it has a Ledger
        // app name here.
        HwChain.EVM -> "Ethereum"
        HwChain.BTC -> "Bitcoin"
        HwChain.LTC -> "Litecoin"
        HwChain.DOGE -> "Dogecoin"
        HwChain.SOL -> "Solana"
        HwChain.XRP -> "XRP"
        HwChain.TRX -> "Tron"
        HwChain.ADA -> "Cardano ADA"
        HwChain.XLM -> "Stellar"
        HwChain.XTZ -> "Tezos Wallet"
        HwChain.BCH -> "Bitcoin Cash"
    }

    /**
     * The companion app to name in a "please open <X> and retry" prompt for vendor [v].
     */
    @JvmStatic
    fun companionApp(v: String): String = when (v) {
        LEDGER -> "Ledger Live"
        TREZOR -> "Trezor Suite"
        // The fallback reads as "please open its maker's instructions" in the prompt. QR vendors
        // reach it, and so does any unknown id.
        BITBOX -> "the BitBoxApp"
        else -> "its maker's instructions"
    }

    /**
     * The kind of secret the device asks for before it will talk: a password on BitBox02, a PIN otherwise.
     */
    @JvmStatic
    fun secretWord(v: String): String = if (v == BITBOX) "password" else "PIN"
}
