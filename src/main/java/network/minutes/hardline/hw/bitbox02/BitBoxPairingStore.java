package network.minutes.hardline.hw.bitbox02;

/**
 * BitBox02 device-pairing storage: loads and saves the persisted pairing record.
 */
public interface BitBoxPairingStore {
    BitBoxPairing load();

    /**
     * Persists the given record so a later load can return it.
     */
    void save(BitBoxPairing pairing);
}
