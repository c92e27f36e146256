/*
 * Talks to a Ledger coin app for Litecoin, Dogecoin or Bitcoin Cash by sending APDUs through the
 * given Transport. getAccount and signMessage both begin with walletPublicKey. sign first streams
 * each previous transaction through trustedInput, then runs hashing passes of startHash, an
 * optional change path, hashOutputs and hashSign, and hands the collected signatures to
 * BtcCodec.assemble. Within a pass the order is fixed: input start, then outputs, then sign.
 * Public keys requested while planning are cached per path, for one sign call only.
 */
package network.minutes.hardline.hw.ledger.chains.btc

import network.minutes.hardline.hw.core.CashAddr
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HdPath
import network.minutes.hardline.hw.core.HwAccount
import network.minutes.hardline.hw.core.HwChain
import network.minutes.hardline.hw.core.SignedTx
import network.minutes.hardline.hw.core.UnsignedTx
import network.minutes.hardline.hw.ledger.Ledger
import network.minutes.hardline.hw.ledger.ledgerBytes
import network.minutes.hardline.hw.ledger.apdu.Apdu
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.crypto.Secp256k1
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes
import kotlin.text.Charsets

/**
 * Ledger's legacy coin apps — Litecoin, Dogecoin and Bitcoin Cash.
 */
class BtcLegacyApp(private val t: Transport, private val chain: HwChain) {

    private val coin: BtcCoin
    private val app: String

    init {
        // Any other chain fails construction with IllegalArgumentException before a coin or app
        // name is set.
        require(chain == HwChain.LITECOIN || chain == HwChain.DOGECOIN || chain == HwChain.BITCOINCASH)
        coin = BtcCoin.of(chain)
        // The app name is the first element of the pair from Ledger.appFor, and it goes with every
        // APDU.
        app = Ledger.appFor(chain).first
    }

    /**
     * Every APDU goes through Apdu.call with class byte CLA and this app's name.
     */
    private fun call(ins: Int, p1: Int, p2: Int, data: ByteArray) =
        Apdu.call(t, app, CLA, ins, p1, p2, data)

    /** Account for [path], with the app's address checked against its key. */
    @Throws(HardwareWalletException.SignatureMismatch::class)
    fun getAccount(path: HdPath, display: Boolean): HwAccount {
        val (pub, address) = walletPublicKey(path, display)
        val own = coin.ownScript(pub)
        // The address the device reports must yield the same script as the one derived from the
        // key, or Ledger.mismatch is thrown.
        if (!coin.script(address).contentEquals(own)) throw Ledger.mismatch("$app address and key disagree")
        // The app reports the bare HASH160 as cashaddr; show the real address, same payload.
        val shown = if (coin == BtcCoin.BITCOINCASH) CashAddr.encode(0, own.copyOfRange(3, 23)) else address
        // The account always stores the compressed form of the key, whatever form the device
        // returned.
        return HwAccount(chain, path, shown, Secp256k1.compress(pub))
    }

    /** GET_WALLET_PUBLIC_KEY: key + address as the app reports them. */
    fun walletPublicKey(path: HdPath, display: Boolean): Pair<ByteArray, String> {
        // P2 picks the address format: bech32 for segwit coins, cashaddr for Bitcoin Cash, legacy
        // otherwise.
        val p2 = if (coin.segwit) FORMAT_BECH32 else if (coin == BtcCoin.BITCOINCASH) FORMAT_CASHADDR else FORMAT_LEGACY
        // P1 set to 1 asks the device to show the address on screen.
        val r = ByteReader(call(INS_GET_PUBKEY, if (display) 1 else 0, p2, path.ledgerBytes()))
        // The reply is a length-prefixed key followed by a length-prefixed ASCII address, and
        // anything after that is ignored.
        val pub = r.take(r.u8()); val address = String(r.take(r.u8()), Charsets.US_ASCII)
        return pub to address
    }

    // Bulk data goes in 250-byte chunks; output hashing uses 50 (see hashOutputs).
    private fun sendBlocks(ins: Int, data: ByteArray) {
        // Every chunk goes with P1 0x80, including the first one.
        Bytes.chunks(data, 250).forEach { call(ins, 0x80, 0, it) }
    }

    private fun hashOutputs(outputs: ByteArray) {
        val chunks = Bytes.chunks(outputs, 50)
        // Only the last chunk gets P1 0x80. For example, 120 bytes of outputs are sent as 50, 50
        // and 20 bytes with P1 set to 0x00, 0x00 and 0x80.
        chunks.forEachIndexed { i, c -> call(INS_HASH_OUTPUT, if (i == chunks.lastIndex) 0x80 else 0x00, 0, c) }
    }

    /**
     * HASH_INPUT_START for one of the signing passes: the header, then per input its trusted input
     * and its script followed by the sequence.
     */
    private fun startHash(segwit: Boolean, p: BtcPlan, ins: List<Int>, preimages: List<ByteArray>, signing: List<ByteArray>) {
        // first pass: the coin's address format; later passes: 0x80
        val p2 = if (!segwit) 0x80 else if (coin.segwit) FORMAT_BECH32 else if (coin == BtcCoin.BITCOINCASH) FORMAT_CASHADDR else FORMAT_LEGACY
        // The header holds the little-endian version and the varint count of inputs in this pass,
        // which is not always every input of the plan.
        call(INS_HASH_INPUT_START, 0x00, p2, Bytes.le32(p.version) + Bytes.varint(ins.size))
        ins.forEachIndexed { k, i ->
            call(INS_HASH_INPUT_START, 0x80, 0, byteArrayOf(0x01, preimages[k].size.toByte()) + preimages[k] + Bytes.varint(signing[k].size))
            // The sequence still follows an empty script, so inputs whose script is blanked are
            // sent as their sequence alone.
            sendBlocks(INS_HASH_INPUT_START, signing[k] + Bytes.le32(p.ins[i].sequence))
        }
    }

    private fun hashSign(p: BtcPlan, path: HdPath): ByteArray {
        // The request is the path, a zero byte, the big-endian locktime and the coin's sighash
        // byte.
        val data = path.ledgerBytes() + byteArrayOf(0) + Bytes.be32(p.locktime) + byteArrayOf(coin.sighash.toByte())
        val sig = call(INS_HASH_SIGN, 0x00, 0x00, data).copyOf()
        // The first byte is forced to 0x30, the DER sequence tag, before the bytes are returned as
        // a signature.
        sig[0] = 0x30
        return sig
    }

    fun sign(tx: UnsignedTx.Utxo): SignedTx {
        // BtcPlan.of may ask for the same path more than once, and the cache means the device is
        // queried only once per path.
        val cache = HashMap<HdPath, ByteArray>()
        val p = BtcPlan.of(tx) { path ->
            cache.getOrPut(path) { walletPublicKey(path, false).first }
        }
        p.ins.forEach {
            if (it.prevTx == null) {
                throw HardwareWalletException.InvalidData(Ledger.V, "the $app app needs each coin's previous transaction")
            }
            BtcCodec.checkPrevTx(it)
        }
        // Every trusted input is fetched before any hashing starts, with one full stream of a
        // previous transaction per input.
        val trusted = p.ins.map { trustedInput(it.prevTx!!, it.vout) }
        val outputs = BtcCodec.outputsBlob(p)
        // The first change path, if any, is announced before the outputs are hashed.
        val changePath = p.outs.firstNotNullOfOrNull { it.changePath }
        val sigs = ArrayList<ByteArray>()
        // BIP143 coins hash all inputs with empty scripts and then the outputs once. After that,
        // each input gets its own single-input pass carrying the P2PKH script of its key's
        // HASH160, followed by a sign.
        if (coin.bip143) {
            startHash(true, p, p.ins.indices.toList(), trusted, List(p.ins.size) { ByteArray(0) })
            if (changePath != null) call(INS_HASH_OUTPUT, 0xFF, 0x00, changePath.ledgerBytes())
            hashOutputs(outputs)
            for (i in p.ins.indices) {
                startHash(false, p, listOf(i), listOf(trusted[i]), listOf(BtcCodec.p2pkhScript(Hashes.hash160(p.ins[i].pub))))
                sigs += hashSign(p, p.ins[i].path)
            }
        } else {
            // Without BIP143, each signed input repeats the whole sequence. All inputs are resent,
            // only input i carries its script, and the change path and outputs are hashed again,
            // so 3 inputs cost 3 passes of 3 inputs each.
            for (i in p.ins.indices) {
                startHash(i == 0, p, p.ins.indices.toList(), trusted, p.ins.mapIndexed { j, x -> if (j == i) x.script else ByteArray(0) })
                if (changePath != null) call(INS_HASH_OUTPUT, 0xFF, 0x00, changePath.ledgerBytes())
                hashOutputs(outputs)
                sigs += hashSign(p, p.ins[i].path)
            }
        }
        // The signatures are collected in input order, one per input.
        return BtcCodec.assemble(p, sigs)
    }

    /** SIGN_MESSAGE: raw message over chunked APDUs, then Ledger's bitcoin-message signature wrap. */
    fun signMessage(message: ByteArray, path: HdPath): ByteArray {
        // The message length must fit the two-byte length field in the header.
        require(message.size <= 0xFFFF)
        val pub = walletPublicKey(path, false).first
        val compressed = Secp256k1.compress(pub)
        val header = path.ledgerBytes() + Bytes.be16(message.size)
        // The first APDU carries header + as much of the message as fits one frame.
        val parts = if (message.size <= 255 - header.size) {
            listOf(header + message)
        } else {
            // With a 23-byte header, a 300-byte message is sent as 23+232 bytes, then 68 bytes.
            listOf(header + message.copyOfRange(0, 255 - header.size)) +
                Bytes.chunks(message.copyOfRange(255 - header.size, message.size), 255)
        }
        parts.forEachIndexed { i, p ->
            call(INS_SIGN_MESSAGE, 0x00, if (i == 0) 0x01 else 0x80, p)
        }
        // A final APDU with P1 0x80 and a single zero byte returns the signature.
        val sig = call(INS_SIGN_MESSAGE, 0x80, 0x00, byteArrayOf(0)).copyOf()
        sig[0] = 0x30
        val (r, s) = Secp256k1.parseDer(sig)
        val recid = Secp256k1.recId(BtcMessage.digest(coin.messageCoin, message), r, s, compressed)
        // A negative recovery id means no candidate key matched the compressed key for this
        // digest.
        if (recid < 0) throw Ledger.mismatch("$app message signature does not verify")
        // The result is 65 bytes: the header 31+recid, then r and s each padded to 32 bytes.
        return byteArrayOf((27 + 4 + recid).toByte()) + Bytes.toFixed(r, 32) + Bytes.toFixed(s, 32)
    }

    /**
     * GET_TRUSTED_INPUT: streams the previous transaction piece by piece; the last reply is the
     * trusted input for output [vout].
     */
    fun trustedInput(prev: ByteArray, vout: Int): ByteArray {
        // Parsing starts right after the 4-byte version.
        var pos = 4 // version
        val ins = Bytes.readVarint(prev, pos).let { pos += it.second; it.first }.toInt()
        // The first frame is vout in big-endian order, then the version and the varint count of
        // inputs.
        val head = Bytes.be32(vout) + prev.copyOfRange(0, pos)
        call(INS_TRUSTED_INPUT, 0x00, 0x00, head)
        repeat(ins) {
            val start = pos
            // Each input is a 36-byte outpoint plus a varint script length in one frame, then its
            // script and 4-byte sequence in chunks.
            pos += 36 // outpoint
            val slen = Bytes.readVarint(prev, pos).let { s -> pos += s.second; s.first }.toInt()
            call(INS_TRUSTED_INPUT, 0x80, 0x00, prev.copyOfRange(start, pos)) // outpoint + script length
            sendBlocks(INS_TRUSTED_INPUT, prev.copyOfRange(pos, pos + slen + 4)) // script + sequence
            pos += slen + 4
        }
        val outsStart = pos
        val outs = Bytes.readVarint(prev, pos).let { s -> pos += s.second; s.first }.toInt()
        call(INS_TRUSTED_INPUT, 0x80, 0x00, prev.copyOfRange(outsStart, pos)) // outs-count varint
        repeat(outs) {
            val start = pos
            // Each output is an 8-byte amount plus a varint script length in one frame, and its
            // script is chunked only if it is not empty.
            pos += 8 // amount
            val slen = Bytes.readVarint(prev, pos).let { s -> pos += s.second; s.first }
            call(INS_TRUSTED_INPUT, 0x80, 0x00, prev.copyOfRange(start, pos)) // amount + script length
            if (slen > 0) sendBlocks(INS_TRUSTED_INPUT, prev.copyOfRange(pos, pos + slen.toInt()))
            pos += slen.toInt()
        }
        // Exactly 4 bytes, the locktime, must remain. Extra bytes throw IllegalArgumentException,
        // and too few bytes earlier make copyOfRange throw.
        require(prev.size - pos == 4) { "previous transaction has trailing data" }
        // The reply to the locktime frame is the trusted input.
        return call(INS_TRUSTED_INPUT, 0x80, 0x00, prev.copyOfRange(pos, pos + 4))
    }

    companion object {
        const val CLA = 0xE0
        const val INS_GET_PUBKEY = 0x40
        const val INS_TRUSTED_INPUT = 0x42
        const val INS_HASH_INPUT_START = 0x44
        const val INS_HASH_SIGN = 0x48
        const val INS_HASH_OUTPUT = 0x4A
        const val INS_SIGN_MESSAGE = 0x4E
        const val P2_NEW_CASHADDR = 0x03
        const val FORMAT_LEGACY = 0x00    // address formats
        const val FORMAT_BECH32 = 0x02
        const val FORMAT_CASHADDR = 0x03
    }
}
