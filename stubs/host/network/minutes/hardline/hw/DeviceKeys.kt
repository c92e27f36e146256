package network.minutes.hardline.hw

// Part of the stand-ins for the USB hardware wallets (Ledger, Trezor, BitBox02), built with the
// tests only: a device is not rebuilt. This is the key store every stand-in holds (BIP-32 keys from
// its seed, their Bitcoin and Ethereum addresses) and the Bitcoin signing they all do with it: the
// BIP-143 digest of a native segwit spend and the signed transaction.

import java.math.BigInteger
import network.minutes.hardline.crypto.Bip32
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.ExtendedPubKey
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.util.Bytes

class DeviceKeys(private val seed: ByteArray) {
    fun priv(path: LongArray): BigInteger = Bip32.derivePath(seed, path).key

    fun pub(path: LongArray): ByteArray = Secp.pubCompressed(priv(path))

    val fingerprint: ByteArray get() = Hashes.hash160(pub(LongArray(0))).copyOf(4)

    fun xpub(path: LongArray): String {
        val node = Bip32.derivePath(seed, path)
        val parent = if (path.isEmpty()) ByteArray(4) else Hashes.hash160(pub(path.copyOf(path.size - 1))).copyOf(4)
        return ExtendedPubKey(byteArrayOf(0x04, 0x88.toByte(), 0xB2.toByte(), 0x1E), path.size, parent,
            path.lastOrNull() ?: 0, node.chainCode, Secp.pubCompressed(node.key)).serialize()
    }

    fun ownScript(path: LongArray): ByteArray = byteArrayOf(0x00, 0x14) + Hashes.hash160(pub(path))

    fun btcAddress(path: LongArray): String = Bech32.segwitAddress("bc", 0, Hashes.hash160(pub(path)))

    fun ethAddress(path: LongArray): String =
        "0x" + Bytes.hex(Hashes.keccak256(Secp.pubUncompressed(priv(path)).copyOfRange(1, 65)).copyOfRange(12, 32))

    /** A native segwit spend as the device learns it from the host; the txids in wire order. */
    class Spend(val version: Long, val lockTime: Long) {
        class In(val txid: ByteArray, val vout: Long, val value: Long, val sequence: Long, val path: LongArray)
        val ins = ArrayList<In>()
        val outs = ArrayList<Pair<Long, ByteArray>>()

        private fun out(o: Pair<Long, ByteArray>) = Bytes.le64(o.first) + Bytes.varint(o.second.size) + o.second

        /** The BIP-143 digest input [i] signs (SIGHASH_ALL, P2WPKH script code). */
        fun sighash(keys: DeviceKeys, i: Int): ByteArray {
            val x = ins[i]
            val all = { f: (In) -> ByteArray -> Hashes.dsha256(ins.fold(ByteArray(0)) { a, y -> a + f(y) }) }
            val code = byteArrayOf(0x19, 0x76, 0xA9.toByte(), 0x14) + Hashes.hash160(keys.pub(x.path)) + byteArrayOf(0x88.toByte(), 0xAC.toByte())
            return Hashes.dsha256(Bytes.le32(version) + all { it.txid + Bytes.le32(it.vout) } + all { Bytes.le32(it.sequence) } +
                x.txid + Bytes.le32(x.vout) + code + Bytes.le64(x.value) + Bytes.le32(x.sequence) +
                Hashes.dsha256(outs.fold(ByteArray(0)) { a, o -> a + out(o) }) + Bytes.le32(lockTime) + Bytes.le32(1))
        }

        /** The signed transaction, each input's witness being its DER signature and key. */
        fun signed(keys: DeviceKeys): ByteArray {
            var raw = Bytes.le32(version) + byteArrayOf(0, 1) + Bytes.varint(ins.size)
            ins.forEach { raw += it.txid + Bytes.le32(it.vout) + byteArrayOf(0) + Bytes.le32(it.sequence) }
            raw += Bytes.varint(outs.size)
            outs.forEach { raw += out(it) }
            ins.forEachIndexed { i, x ->
                val sig = keys.derSign(sighash(keys, i), x.path) + byteArrayOf(1)
                val pub = keys.pub(x.path)
                raw += byteArrayOf(2, sig.size.toByte()) + sig + byteArrayOf(pub.size.toByte()) + pub
            }
            return raw + Bytes.le32(lockTime)
        }
    }

    fun derSign(digest: ByteArray, path: LongArray): ByteArray =
        Secp.sign(digest, priv(path)).let { Secp256k1.encodeDer(it.r, it.s) }
}
