package network.minutes.hardline.hw

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry binding a [HwVendor] id to a way to open a USB/BLE or air-gapped session.
 */
object HwVendors {
    /**
     * Concurrent maps let registration and lookup happen on different threads without outside
     * locking.
     */
    private val usb = ConcurrentHashMap<String, (HwCarrier, MessageLink, (String) -> Unit) -> HwSigner?>()
    /**
     * This is kept apart from usb because the signature differs. A vendor may be in both maps, and
     * it still shows once in names() because the two key sets are unioned.
     */
    private val airGap = ConcurrentHashMap<String, (ByteArray, (String) -> Unit) -> HwSigner?>()

    /** Register a [vendor]'s **USB/BLE** session opener. Later registrations replace earlier ones. */
    fun register(vendor: String, open: (HwCarrier, MessageLink, (String) -> Unit) -> HwSigner?) {
        usb[vendor] = open
    }

    /** Register a [vendor]'s **air-gapped QR** session opener. Later registrations replace earlier ones. */
    fun registerAirGap(vendor: String, open: (ByteArray, (String) -> Unit) -> HwSigner?) {
        airGap[vendor] = open
    }

    /** Whether [vendor] has *any* opener (USB/BLE or air-gapped) registered. */
    fun supported(vendor: String): Boolean = vendor in usb || vendor in airGap

    /**
     * The USB/BLE opener registered for [vendor], or null if none is registered.
     */
    fun opener(vendor: String): ((HwCarrier, MessageLink, (String) -> Unit) -> HwSigner?)? = usb[vendor]

    /**
     * The air-gapped opener registered for [vendor], or null. Distinct from [opener]: it takes no
     * carrier/link.
     */
    fun airGapOpener(vendor: String): ((ByteArray, (String) -> Unit) -> HwSigner?)? = airGap[vendor]

    /**
     * The human-form labels of the supported vendors, for user-facing messages. Sorted for a stable
     * order; unknown vendors show by label too ([HwVendor.label]).
     */
    fun names(): List<String> = (usb.keys + airGap.keys).map(HwVendor::label).sorted()
}
