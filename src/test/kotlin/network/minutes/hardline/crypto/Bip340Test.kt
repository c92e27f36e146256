/*
 * Checks BIP-340 Schnorr signing against a fixed vector. Midnight.verifyingKey must give the
 * x-only public key for the private key, and Bip340.sign, given message, key and auxiliary
 * randomness in that order, must give the exact 64-byte signature.
 */
package network.minutes.hardline.crypto

import java.math.BigInteger
import network.minutes.hardline.hlp.Midnight
import org.junit.Assert.assertEquals
import org.junit.Test

class Bip340Test {

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
    /**
     * Prefixing "10" keeps leading zero bytes through BigInteger, and dropping the first byte
     * leaves exactly s.length / 2 bytes. For example, "0001" becomes 10 00 01 and then 00 01.
     */
    private fun unhex(s: String) = BigInteger("10$s", 16).toByteArray().copyOfRange(1, s.length / 2 + 1)

    @Test fun signsBip340Vector() {
        // BIP-340 test vector 1.
        val priv = BigInteger("B7E151628AED2A6ABF7158809CF4F3C762E7160F38B4DA56A784D9045190CFEF", 16)
        assertEquals("DFF1D77F2A671C5F36183726DB2341BE58FEAE1DA2DECED843240F7B502BA659", hex(Midnight.verifyingKey(priv)))
        assertEquals(
            "6896BD60EEAE296DB48A229FF71DFE071BDE413E6D43F917DC8DCF8C78DE33418906D11AC976ABCCB20B091292BFF4EA897EFCB639EA871CFA95F6DE339E4B0A",
            hex(Bip340.sign(unhex("243F6A8885A308D313198A2E03707344A4093822299F31D0082EFA98EC4E6C89"), priv,
                unhex("0000000000000000000000000000000000000000000000000000000000000001"))),
        )
    }
}
