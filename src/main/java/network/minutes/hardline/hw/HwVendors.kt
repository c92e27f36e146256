package network.minutes.hardline.hw

import android.content.Context
import android.hardware.usb.UsbDevice
import java.util.concurrent.ConcurrentHashMap
import network.minutes.hardline.hw.core.AirGapUi
import network.minutes.hardline.hw.core.HardwareSigner
import network.minutes.hardline.hw.core.HwUi

/**
 * Registry binding a [HwVendor] id to a way to open a USB/BLE or air-gapped session.
 */
object HwVendors {
    /**
     * Concurrent maps let registration and lookup happen on different threads without outside
     * locking.
     */
    private val usb = ConcurrentHashMap<String, (Context, UsbDevice, HwUi) -> HardwareSigner>()
    /**
     * This is kept apart from usb because the signature differs. A vendor may be in both maps, and
     * it still shows once in names() because the two key sets are unioned.
     */
    private val airGap = ConcurrentHashMap<String, (HwDescriptor, AirGapUi) -> HardwareSigner>()

    /** Register a [vendor]'s **USB/BLE** session opener. Later registrations replace earlier ones. */
    fun register(vendor: String, open: (Context, UsbDevice, HwUi) -> HardwareSigner) {
        usb[vendor] = open
    }

    /** Register a [vendor]'s **air-gapped QR** session opener. Later registrations replace earlier ones. */
    fun registerAirGap(vendor: String, open: (HwDescriptor, AirGapUi) -> HardwareSigner) {
        airGap[vendor] = open
    }

    /** Whether [vendor] has *any* opener (USB/BLE or air-gapped) registered. */
    fun supported(vendor: String): Boolean = usb.containsKey(vendor) || airGap.containsKey(vendor)

    /**
     * The USB/BLE opener registered for [vendor], or null if none is registered.
     */
    fun opener(vendor: String): ((Context, UsbDevice, HwUi) -> HardwareSigner)? = usb[vendor]

    /**
     * The air-gapped opener registered for [vendor], or null. Distinct from [opener]: it takes no
     * carrier/link.
     */
    fun airGapOpener(vendor: String): ((HwDescriptor, AirGapUi) -> HardwareSigner)? = airGap[vendor]

    /**
     * The human-form labels of the supported vendors, for user-facing messages. Sorted for a stable
     * order; unknown vendors show by label too ([HwVendor.label]).
     */
    fun names(): List<String> = (usb.keys + airGap.keys).map(HwVendor::label).sorted()
}
