/*
 * Holds one transaction input: spent output reference, scriptSig and sequence number.
 */
package network.minutes.hardline.hw.qr.btc

public class TxIn(
    public val prevHash: ByteArray,
    /** Output index being spent. */
    public val prevIndex: Long,
    public val scriptSig: ByteArray,
    public val sequence: Long,
)
