/*
 * Holds one public string constant, ORIGIN, for this registry package.
 */
package network.minutes.hardline.hw.qr.registry;

public final class RequestsKt {
    public static final String ORIGIN = "TELRPC";
}
