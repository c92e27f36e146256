/*
 * Holds one transaction output: the amount paid and its script.
 */
package network.minutes.hardline.hw.qr.btc

public class TxOut(
    public val amount: Long,
    public val script: ByteArray,
)
