package network.minutes.hardline.hw.bitbox02

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwVendor

/**
 * What this driver supports, and down to what version.
 */
internal object BitBoxSupport {

    /** The oldest firmware this driver talks to. */
    val MIN_FIRMWARE = BitBoxVersion(9, 15, 0)

    /** From here Ethereum is on the Multi too. */
    val MIN_ETH = BitBoxVersion(9, 16, 0)

    /** From here Ethereum transactions are signed with streaming. */
    val ETH_STREAMING_SINCE = BitBoxVersion(9, 26, 0)

    val SESSION_RESET_SINCE = BitBoxVersion(9, 28, 0)

    val PAIRED_UNLOCK_SINCE = BitBoxVersion(9, 28, 0)

    /** From here the firmware is newer than this driver supports. */
    val FIRST_UNSUPPORTED = BitBoxVersion(10, 0, 0)

    /**
     * Chains a BitBox is never used for.
     */
    val NEVER: Set<HwChain> = setOf(
        HwChain.DOGECOIN, HwChain.SOLANA, HwChain.XRP, HwChain.TRON,
        HwChain.STELLAR, HwChain.TEZOS, HwChain.COSMOS, HwChain.TON, HwChain.NEAR,
        HwChain.BITCOINCASH,
    )

    /**
     * Shown only when Cardano is asked of a Multi.
     */
    const val CARDANO_NOTE =
        "Cardano is supported by BitBox02 Multi firmware but not built in hw/bitbox02 yet"

    /** The chains a given device can sign for, given what it reported about itself. */
    fun chainsFor(info: BitBoxInfo): Set<HwChain> {
        // Every accepted device signs Bitcoin, whatever its product or version.
        val chains = mutableSetOf(HwChain.BITCOIN)
        // A BTC-only device has no Ethereum app and no Litecoin, at any version.
        if (info.product.multi) {
            chains += HwChain.LITECOIN
            // A Multi on 9.15.x gets Bitcoin and Litecoin but no EVM.
            if (info.version >= MIN_ETH) chains += HwChain.EVM
        }
        return chains
    }

    /**
     * Throws if this device should not be talked to at all.
     */
    fun checkVersion(info: BitBoxInfo) {
        // The accepted range is 9.15.0 up to, but not including, 10.0.0. So 9.99.99 passes and
        // 10.0.0 is refused.
        if (info.version < MIN_FIRMWARE)
            throw HardwareWalletException.UnsupportedDevice(
                HwVendor.BITBOX,
                "Update its firmware with the BitBoxApp on a computer " +
                    "(version ${info.version} is too old; $MIN_FIRMWARE or newer is needed).",
            )
        if (info.version >= FIRST_UNSUPPORTED)
            throw HardwareWalletException.UnsupportedDevice(
                HwVendor.BITBOX,
                "Its firmware (${info.version}) is newer than this version of TELRPC supports.",
            )
        // An unknown product is refused even when its version is in range.
        if (info.product == BitBoxProduct.UNKNOWN)
            throw HardwareWalletException.UnsupportedDevice(
                HwVendor.BITBOX,
                "This BitBox model is not known to TELRPC yet.",
            )
    }

    fun modelName(info: BitBoxInfo): String = info.product.displayName
}
