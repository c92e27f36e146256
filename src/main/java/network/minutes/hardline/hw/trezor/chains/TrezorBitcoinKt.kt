@file:JvmName("TrezorBitcoinKt")

package network.minutes.hardline.hw.trezor.chains

import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.trezor.proto.PbMessage

/**
 * Demand field [index] from this message, turning its absence into a [HardwareWalletException].
 */
internal fun PbMessage.requireBytes(
    index: Int,
    what: String,
    vendor: HwVendor = HwVendor.TREZOR,
): ByteArray = bytes(index) ?: throw HardwareWalletException.DeviceError(vendor, "missing $what")
