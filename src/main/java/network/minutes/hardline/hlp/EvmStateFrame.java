package network.minutes.hardline.hlp;

import java.util.Arrays;

import network.minutes.hardline.store.Session;

public final class EvmStateFrame {
    public static final String CC = "95";
    public static final EvmStateFrame INSTANCE = new EvmStateFrame();

    private EvmStateFrame() {
    }

    // Frame: "*95" + 7-digit state id + address digits + 5-digit CRC16 + "#"
    public final String build(long stateid) {
        String str = Session.INSTANCE.getAddress();
        // No session address means no frame.
        if (str == null) {
            return null;
        }
        Hlp hlp = Hlp.INSTANCE;
        byte[] addressBytes = hlp.hex(str);
        // Padding only widens the id; ids over seven digits are not cut.
        String str2 = String.format("%07d", Arrays.copyOf(new Object[]{Long.valueOf(stateid)}, 1));
        String core = str2 + hlp.bytesToDigits(addressBytes);
        // The checksum covers "95" plus core, without the star or hash, and is padded to five
        // digits.
        String str3 = String.format("%05d", Arrays.copyOf(new Object[]{hlp.crc16("95" + core)}, 1));
        return "*95" + core + str3 + "#";
    }
}
