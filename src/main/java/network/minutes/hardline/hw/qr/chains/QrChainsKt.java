/*
 * Forwards a BigInteger to Crypto.INSTANCE.be32 and returns the resulting bytes unchanged.
 */
package network.minutes.hardline.hw.qr.chains;

import java.math.BigInteger;

import network.minutes.hardline.hw.qr.util.Crypto;

public final class QrChainsKt {
    static final byte[] be32(BigInteger integer) {
        return Crypto.INSTANCE.be32(integer);
    }
}
