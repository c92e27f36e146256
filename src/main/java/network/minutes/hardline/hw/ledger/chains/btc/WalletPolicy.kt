package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.util.Bytes

class WalletPolicy(val name: String, val descriptorTemplate: String, val keys: List<String>) {
    val id: ByteArray get() = Hashes.sha256(serialize())

    /** Push this policy's preimage + key list into a session. */
    fun register(cc: ClientCommands) {
        cc.addPreimage(serialize())
        cc.addList(keys.map { it.toByteArray(Charsets.US_ASCII) })
        cc.addPreimage(descriptorTemplate.toByteArray(Charsets.US_ASCII))
    }

    fun serialize(): ByteArray {
        val n = name.toByteArray(Charsets.UTF_8)
        val t = descriptorTemplate.toByteArray(Charsets.US_ASCII)
        var out = byteArrayOf(0x02, n.size.toByte()) + n
        out += Bytes.varint(t.size.toLong()) + Hashes.sha256(t)
        out += Bytes.varint(keys.size.toLong())
        // Keys are committed as a Merkle root of per-key element hashes rather than written out in
        // full.
        out += Merkle.root(keys.map { Merkle.elementHash(it.toByteArray(Charsets.US_ASCII)) })
        return out
    }

    companion object {
        /** Normal single-signer segwit account: `[<fp>/<path>]<xpub>`. */
        fun wpkh(fingerprint: ByteArray, accountPath: HdPath, xpub: String): WalletPolicy =
            WalletPolicy("", "wpkh(@0/**)", listOf("[${Bytes.hex(fingerprint)}${accountPath.toString().removePrefix("m")}]$xpub"))
    }
}
