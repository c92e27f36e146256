package network.minutes.hardline.crypto

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import network.minutes.hardline.hw.ledger.crypto.Bech32
import network.minutes.hardline.hw.ledger.crypto.Hashes

/**
 * Bitcoin-family transactions spending P2WPKH (Bitcoin, Litecoin) or P2PKH (Dogecoin, Bitcoin
 * Cash) coins of one key: output scripts from addresses, BIP-143 sighash for segwit, the legacy
 * sighash for Dogecoin, BIP-143 with SIGHASH_FORKID for Bitcoin Cash, low-S DER signatures.
 * Payments come first, change (when it is not dust) last.
 */
object BtcTx {

    private const val FINAL = 0xFFFFFFFFL
    private const val DUST = BtcCoinSelect.DUST_THRESHOLD

    /** [hrp] is the bech32 prefix (none for the legacy chains); [p2pkh] and [p2sh] the base58 versions. */
    enum class Coin(val segwit: Boolean, val forkId: Boolean, val hrp: String?, val p2pkh: Int, vararg val p2sh: Int) {
        BITCOIN(true, false, "bc", 0x00, 0x05),
        LITECOIN(true, false, "ltc", 0x30, 0x32, 0x05),
        DOGECOIN(false, false, null, 0x1e, 0x16),
        BITCOINCASH(false, true, null, 0x00, 0x05),
    }

    /** A coin this phone signs for with [key]; [scriptPubKey] is the script it pays to. */
    class Utxo(val txid: String, val vout: Int, val valueSats: Long, val scriptPubKey: ByteArray, val key: BigInteger)

    /** A coin signed elsewhere (a hardware wallet): its script, the signer's key and its previous transaction. */
    class PubUtxo(
        val txid: String, val vout: Int, val valueSats: Long, val script: ByteArray,
        val pub33: ByteArray, val prevTxHex: String?,
    )

    /** [rawHex] is bare lowercase hex; [recIds] the recovery id of each input's signature. */
    class SignedTx(val rawHex: String, val txid: String, val changeSats: Long, val vbytes: Int, val recIds: List<Int>)

    /** A transaction ready to sign: [outputs] are (value, script); [changeIndex] is -1 with no change. */
    class Unsigned(
        val coin: Coin,
        val inputs: List<PubUtxo>,
        val outputs: List<Pair<Long, ByteArray>>,
        val changeIndex: Int,
        val sequence: Long,
        val version: Long,
        val locktime: Long,
    )

    /** The output script for [addr] on [coin]; throws if it is not a valid address there. */
    fun addressToScriptPubKey(coin: Coin, addr: String): ByteArray {
        if (coin == Coin.BITCOINCASH) return requireNotNull(CashAddr.scriptOf(addr)) { "not a Bitcoin Cash address" }
        if (coin.hrp != null && addr.lowercase().startsWith(coin.hrp + "1")) {
            require(addr == addr.lowercase() || addr == addr.uppercase()) { "mixed case" }
            val script = Bech32.segwitScript(coin.hrp, addr)
            // Witness version 0 holds only a 20-byte key hash or a 32-byte script hash.
            require(script[0] != 0.toByte() || script.size == 22 || script.size == 34) { "bad witness program" }
            return script
        }
        val p = Base58.checkDecode(addr)
        require(p.size == 21) { "bad address length" }
        val hash = p.copyOfRange(1, 21)
        return when (p[0].toInt() and 0xFF) {
            coin.p2pkh -> p2pkh(hash)
            in coin.p2sh -> byteArrayOf(0xa9.toByte(), 0x14) + hash + byteArrayOf(0x87.toByte())
            else -> throw IllegalArgumentException("not a ${coin.name} address")
        }
    }

    fun buildAndSign(
        coin: Coin, inputs: List<Utxo>, dest: String, amount: Long, fee: Long, changeAddr: String,
        version: Long = 2, locktime: Long = 0, sequence: Long = FINAL,
    ): SignedTx = buildAndSignMulti(coin, inputs, listOf(dest to amount), fee, changeAddr, sequence, version, locktime)

    /** Pays every (address, sats) of [outputs] from [utxos], [fee] to the network and the rest back to [changeAddress]. */
    fun buildAndSignMulti(
        coin: Coin, utxos: List<Utxo>, outputs: List<Pair<String, Long>>, fee: Long, changeAddress: String,
        sequence: Long = FINAL, version: Long = 2, locktime: Long = 0,
    ): SignedTx {
        val pubs = utxos.map { PubUtxo(it.txid, it.vout, it.valueSats, it.scriptPubKey, Secp.pubCompressed(it.key), null) }
        val u = unsigned(coin, pubs, outputs, fee, changeAddress, DUST, sequence, version, locktime)
        return assemble(u, utxos.indices.map { i -> Secp.sign(sighash(u, i), utxos[i].key).let { it.r to it.s } })
    }

    /** The unsigned spend of [pubs] paying [amount] to [dest] for a hardware wallet to sign. */
    fun prepare(
        coin: Coin, pubs: List<PubUtxo>, dest: String, amount: Long, fee: Long, changeAddr: String,
        sequence: Long = FINAL, dust: Long = DUST,
    ): Unsigned = unsigned(coin, pubs, listOf(dest to amount), fee, changeAddr, dust, sequence, 2, 0)

    /** Puts one (r, s) per input onto [u]; throws if a signature does not verify against its input's key. */
    fun assemble(u: Unsigned, sigs: List<Pair<BigInteger, BigInteger>>): SignedTx {
        require(sigs.size == u.inputs.size) { "one signature per input" }
        val recIds = ArrayList<Int>()
        val unlocks = u.inputs.mapIndexed { i, input ->
            val (r, s0) = sigs[i]
            val s = if (s0 > Secp.halfN) Secp.domain.n - s0 else s0
            val recId = Secp.recIdFor(sighash(u, i), r, s, input.pub33)
            require(recId >= 0) { "signature $i does not verify" }
            recIds += recId
            listOf(der(r, s) + byteArrayOf(hashType(u.coin).toByte()), input.pub33)
        }
        val base = serialize(u, { i -> if (u.coin.segwit) ByteArray(0) else unlocks[i].fold(ByteArray(0)) { a, b -> a + push(b) } }, null)
        val full = if (u.coin.segwit) serialize(u, { ByteArray(0) }, unlocks) else base
        val change = if (u.changeIndex >= 0) u.outputs[u.changeIndex].first else 0L
        return SignedTx(
            hex(full), hex(Hashes.dsha256(base).reversedArray()), change,
            (base.size * 3 + full.size + 3) / 4, recIds,
        )
    }

    private fun unsigned(
        coin: Coin, pubs: List<PubUtxo>, pays: List<Pair<String, Long>>, fee: Long, changeAddr: String,
        dust: Long, sequence: Long, version: Long, locktime: Long,
    ): Unsigned {
        require(pubs.isNotEmpty() && pays.isNotEmpty() && fee >= 0) { "nothing to spend" }
        require(pays.all { it.second > 0 }) { "amount must be positive" }
        val change = pubs.sumOf { it.valueSats } - pays.sumOf { it.second } - fee
        require(change >= 0) { "inputs do not cover amount and fee" }
        val outs = pays.map { (a, v) -> v to addressToScriptPubKey(coin, a) }
        // Change below the dust limit is left to the fee.
        return if (change >= dust) {
            Unsigned(coin, pubs, outs + (change to addressToScriptPubKey(coin, changeAddr)), outs.size, sequence, version, locktime)
        } else {
            Unsigned(coin, pubs, outs, -1, sequence, version, locktime)
        }
    }

    private fun hashType(coin: Coin) = if (coin.forkId) 0x41 else 0x01

    private fun sighash(u: Unsigned, i: Int): ByteArray {
        val input = u.inputs[i]
        if (!u.coin.segwit && !u.coin.forkId) {
            // Legacy: the spent script stands in this input's scriptSig, the others are empty.
            return Hashes.dsha256(serialize(u, { j -> if (j == i) input.script else ByteArray(0) }, null) + le32(1))
        }
        val outs = ByteArrayOutputStream().apply { for ((v, s) in u.outputs) write(le64(v) + varint(s.size.toLong()) + s) }
        val scriptCode = if (u.coin.segwit) p2pkh(Hashes.hash160(input.pub33)) else input.script
        val pre = le32(u.version) +
            Hashes.dsha256(u.inputs.fold(ByteArray(0)) { a, it -> a + outpoint(it) }) +
            Hashes.dsha256(u.inputs.fold(ByteArray(0)) { a, _ -> a + le32(u.sequence) }) +
            outpoint(input) + varint(scriptCode.size.toLong()) + scriptCode + le64(input.valueSats) +
            le32(u.sequence) + Hashes.dsha256(outs.toByteArray()) + le32(u.locktime) + le32(hashType(u.coin).toLong())
        return Hashes.dsha256(pre)
    }

    /** Wire form; with [witness] the segwit marker, flag and one stack per input are added. */
    private fun serialize(u: Unsigned, scriptSig: (Int) -> ByteArray, witness: List<List<ByteArray>>?): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(le32(u.version))
        if (witness != null) o.write(byteArrayOf(0, 1))
        o.write(varint(u.inputs.size.toLong()))
        for ((i, input) in u.inputs.withIndex()) {
            val script = scriptSig(i)
            o.write(outpoint(input) + varint(script.size.toLong()) + script + le32(u.sequence))
        }
        o.write(varint(u.outputs.size.toLong()))
        for ((v, s) in u.outputs) o.write(le64(v) + varint(s.size.toLong()) + s)
        witness?.forEach { stack ->
            o.write(varint(stack.size.toLong()))
            for (item in stack) o.write(varint(item.size.toLong()) + item)
        }
        o.write(le32(u.locktime))
        return o.toByteArray()
    }

    private fun outpoint(p: PubUtxo): ByteArray = unhex(p.txid).reversedArray() + le32(p.vout.toLong())

    private fun p2pkh(hash: ByteArray): ByteArray =
        byteArrayOf(0x76, 0xa9.toByte(), 0x14) + hash + byteArrayOf(0x88.toByte(), 0xac.toByte())

    /** Strict DER: each integer in its shortest two's-complement form. */
    private fun der(r: BigInteger, s: BigInteger): ByteArray {
        val body = listOf(r, s).fold(ByteArray(0)) { a, v -> v.toByteArray().let { a + byteArrayOf(0x02, it.size.toByte()) + it } }
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun push(b: ByteArray): ByteArray = byteArrayOf(b.size.toByte()) + b

    private fun varint(v: Long): ByteArray = when {
        v < 0xfd -> byteArrayOf(v.toByte())
        v <= 0xffff -> byteArrayOf(0xfd.toByte(), v.toByte(), (v shr 8).toByte())
        else -> byteArrayOf(0xfe.toByte()) + le32(v)
    }

    private fun le32(v: Long): ByteArray = ByteArray(4) { (v shr (8 * it)).toByte() }
    private fun le64(v: Long): ByteArray = ByteArray(8) { (v shr (8 * it)).toByte() }
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
