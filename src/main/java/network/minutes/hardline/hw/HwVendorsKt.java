/*
 * Class with no fields or methods; its body is empty.
 */
package network.minutes.hardline.hw;

public final class HwVendorsKt {
}
