/*
 * Builds a digit-only dial string that carries a state id and the session address, guarded by a
 * CRC.
 */
package network.minutes.hardline.hlp;

import network.minutes.hardline.store.Session;

public final class EvmStateFrame {
    public static final String CC = "95";
    public static final EvmStateFrame INSTANCE = new EvmStateFrame();

    private EvmStateFrame() {
    }

    // Frame: "*95" + 7-digit state id + address digits + 5-digit CRC16 + "#"
    public final String build(long stateId) {
        String address = Session.INSTANCE.getAddress();
        // Without a session address no frame is built and the caller gets null.
        if (address == null) {
            return null;
        }
        Hlp hlp = Hlp.INSTANCE;
        byte[] addressBytes = hlp.hex(address);
        String idDigits = String.format("%07d", stateId);
        String core = idDigits + hlp.bytesToDigits(addressBytes);
        // The CRC covers "95" plus the core only, not the star, and is zero-padded to five digits.
        String crc = String.format("%05d", hlp.crc16(CC + core));
        return "*" + CC + core + crc + "#";
    }
}
