package network.minutes.hardline.hw.core

// Vendors whose devices exchange data with the phone through QR codes.
val QR_VENDORS: Set<HwVendor> =
    setOf(
        HwVendor.KEYSTONE,
        HwVendor.NGRAVE,
        HwVendor.SAFEPAL,
        HwVendor.PASSPORT,
        HwVendor.JADE,
    )

/** QR for the vendors above, NFC for Tangem, USB for everything else. */
val HwVendor.transport: HwTransportKind
    get() =
        when {
            // Checked first, so a vendor in QR_VENDORS is QR even if it is also TANGEM.
            this in QR_VENDORS -> HwTransportKind.QR
            this == HwVendor.TANGEM -> HwTransportKind.NFC
            else -> HwTransportKind.USB
        }
