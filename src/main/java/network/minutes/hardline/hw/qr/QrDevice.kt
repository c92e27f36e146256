package network.minutes.hardline.hw.qr

import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.HwVendor

/**
 * The air-gapped devices that talk to the phone by animated QR: the chains each signs over QR,
 * the chains it signs messages for, and how its camera reads the phone's frames.
 */
enum class QrDevice(
    val vendor: HwVendor,
    val modelName: String,
    val chains: Set<HwChain>,
    val messageChains: Set<HwChain>,
    /** Bytes of UR payload per frame the device's camera reads reliably. */
    val fragmentBytes: Int,
    val framesPerSecond: Int,
    val usable: Boolean = true,
    /** Why the device can't be used; shown with [usable] false. */
    val note: String = "",
) {
    KEYSTONE_3_PRO(
        HwVendor.KEYSTONE, "Keystone 3 Pro",
        setOf(HwChain.EVM, HwChain.BITCOIN, HwChain.LITECOIN, HwChain.DOGECOIN, HwChain.SOLANA,
            HwChain.XRP, HwChain.TRON, HwChain.CARDANO),
        setOf(HwChain.EVM, HwChain.BITCOIN, HwChain.SOLANA, HwChain.TRON, HwChain.CARDANO),
        fragmentBytes = 200, framesPerSecond = 8,
    ),
    PASSPORT(HwVendor.PASSPORT, "Passport", setOf(HwChain.BITCOIN), setOf(HwChain.BITCOIN),
        fragmentBytes = 150, framesPerSecond = 6),
    JADE(HwVendor.JADE, "Jade", setOf(HwChain.BITCOIN), setOf(HwChain.BITCOIN),
        fragmentBytes = 100, framesPerSecond = 4),
}
