package network.minutes.hardline.hw.bitbox02

/**
 * A [BitBoxPairingStore] that forgets when the process does.
 */
class MemoryPairingStore(private var pairing: BitBoxPairing? = null) : BitBoxPairingStore {
    override fun load(): BitBoxPairing? = pairing
    /**
     * Only one pairing is held. Saving replaces the previous one.
     */
    override fun save(pairing: BitBoxPairing) { this.pairing = pairing }
}
