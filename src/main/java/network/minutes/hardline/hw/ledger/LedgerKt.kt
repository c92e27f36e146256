@file:JvmName("LedgerKt")

package network.minutes.hardline.hw.ledger

import java.io.ByteArrayOutputStream

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.ledger.util.Bytes

/** Ledger HD path bytes: `[count u8]` then each index as BE u32. */
fun HdPath.ledgerBytes(): ByteArray {
    val out = ByteArrayOutputStream()
    // write(Int) keeps only the low 8 bits, so the count byte is indices.size mod 256.
    out.write(indices.size)
    // Each index takes four bytes, so a 3-index path gives 1 + 12 = 13 bytes.
    for (i in indices) out.write(Bytes.be32(i))
    return out.toByteArray()
}

/** Ledger path bytes WITHOUT the leading count byte. */
fun HdPath.ledgerBytesNoCount(): ByteArray = ledgerBytes().copyOfRange(1, 1 + indices.size * 4)

/** The first [n] indices of this path. */
fun HdPath.prefix(n: Int) = HdPath(indices.copyOfRange(0, n))
