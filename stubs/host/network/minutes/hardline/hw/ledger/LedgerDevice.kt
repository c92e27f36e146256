package network.minutes.hardline.hw.ledger

// Stand-in (built with the tests only) for a Ledger hardware wallet, a device that is not rebuilt.
// It sits behind the app's own Transport and answers APDUs as a Ledger does: the dashboard's
// app-and-version, the Ethereum app (address, transaction signing over the streamed RLP) and the
// Bitcoin app (fingerprint, xpub, the address of a wpkh wallet policy, SIGN_PSBT, reading the policy
// and the merkleized PSBT through the host's client commands and yielding one signature per input).
// It signs with keys from the seed it holds. A locked device answers 0x5515, an unplugged one throws.

import java.util.concurrent.SynchronousQueue
import kotlin.concurrent.thread
import network.minutes.hardline.crypto.Secp
import network.minutes.hardline.hw.DeviceKeys
import network.minutes.hardline.hw.core.HardwareWalletException
import network.minutes.hardline.hw.core.HwVendor
import network.minutes.hardline.hw.ledger.crypto.Hashes
import network.minutes.hardline.hw.ledger.transport.Transport
import network.minutes.hardline.hw.ledger.util.ByteReader
import network.minutes.hardline.hw.ledger.util.Bytes

class LedgerDevice(seed: ByteArray) : Transport {
    private val keys = DeviceKeys(seed)
    /** The app open on the device. */
    var app = "Ethereum"
    var locked = false
    var unplugged = false
    /** The address the device last showed on its screen for the user to check. */
    var shown: String? = null

    private var ethPath = LongArray(0)
    private var ethPayload = ByteArray(0)
    private val toHost = SynchronousQueue<ByteArray>()
    private val toDevice = SynchronousQueue<ByteArray>()

    override fun exchange(packet: ByteArray): ByteArray {
        if (unplugged) throw HardwareWalletException.Unplugged(HwVendor.LEDGER)
        if (locked) return sw(0x5515)
        val cla = packet[0].toInt() and 0xFF
        val ins = packet[1].toInt() and 0xFF
        val data = packet.copyOfRange(5, packet.size)
        return when {
            cla == 0xB0 && ins == 0x01 -> ok(byteArrayOf(1) + lv(app.toByteArray()) + lv("1.0.0".toByteArray()))
            cla == 0xF8 && ins == 0x01 -> { toDevice.put(data); toHost.take() }
            app == "Ethereum" && cla == 0xE0 -> eth(ins, packet[2].toInt(), data)
            app == "Bitcoin" && cla == 0xE1 -> btc(ins, data)
            else -> sw(0x6E00)
        }
    }

    override fun close() {}

    private fun eth(ins: Int, p1: Int, data: ByteArray): ByteArray = when (ins) {
        0x02 -> {
            val pub = Secp.pubUncompressed(keys.priv(path(ByteReader(data))))
            val address = Bytes.hex(Hashes.keccak256(pub.copyOfRange(1, 65)).copyOfRange(12, 32))
            if (p1 == 1) shown = address
            ok(lv(pub) + lv(address.toByteArray()))
        }
        0x04 -> {
            if (p1 == 0) ByteReader(data).let { ethPath = path(it); ethPayload = it.rest() } else ethPayload += data
            if (!rlpComplete(ethPayload)) ok(ByteArray(0))
            else Secp.sign(Hashes.keccak256(ethPayload), keys.priv(ethPath)).let {
                ok(byteArrayOf(it.recId.toByte()) + Bytes.toFixed(it.r, 32) + Bytes.toFixed(it.s, 32))
            }
        }
        else -> sw(0x6D00)
    }

    // A typed transaction is its type byte and an RLP list; the list header gives its length.
    private fun rlpComplete(p: ByteArray): Boolean {
        val off = if ((p[0].toInt() and 0xFF) < 0x80) 1 else 0
        val b = p[off].toInt() and 0xFF
        val n = b - 0xF7
        val total = if (n > 0) off + 1 + n + (0 until n).fold(0) { a, i -> (a shl 8) or (p[off + 1 + i].toInt() and 0xFF) } else off + 1 + b - 0xC0
        return p.size >= total
    }

    private fun btc(ins: Int, data: ByteArray): ByteArray = when (ins) {
        0x05 -> ok(keys.fingerprint)
        0x00 -> ok(keys.xpub(path(ByteReader(data, 1))).toByteArray())
        0x03 -> interactive { walletAddress(data) }
        0x04 -> interactive { signPsbt(data); ByteArray(0) }
        else -> sw(0x6D00)
    }

    /** Runs [job] on the device's own thread, its client commands going to the host; the last reply is its answer. */
    private fun interactive(job: () -> ByteArray): ByteArray {
        thread(isDaemon = true) { toHost.put(try { ok(job()) } catch (e: Exception) { sw(0x6A80) }) }
        return toHost.take()
    }

    /** Runs on its own thread: each client command goes to the host as a 0xE000 reply, its answer comes back in CONTINUE. */
    private fun ask(command: ByteArray): ByteArray {
        toHost.put(command + byteArrayOf(0xE0.toByte(), 0))
        return toDevice.take()
    }

    private fun element(root: ByteArray, size: Int, index: Int): ByteArray {
        val leaf = ask(byteArrayOf(0x41) + root + Bytes.varint(size) + Bytes.varint(index)).copyOf(32)
        // The preimage is 0x00 followed by the element.
        return preimage(leaf).let { it.copyOfRange(1, it.size) }
    }

    /** What hashes to [hash]; every preimage read here fits one reply. */
    private fun preimage(hash: ByteArray): ByteArray {
        val r = ByteReader(ask(byteArrayOf(0x40, 0) + hash))
        val len = r.varint().toInt()
        return r.take(r.u8()).copyOf(len)
    }

    /** GET_WALLET_ADDRESS of a single-key wpkh policy: the key's origin path, then change and index under it. */
    private fun walletAddress(request: ByteArray): ByteArray {
        val r = ByteReader(request, 1)
        val policy = ByteReader(preimage(r.take(32)))
        r.take(32)
        val tail = longArrayOf(r.u8().toLong(), r.take(4).fold(0L) { a, b -> (a shl 8) or (b.toLong() and 0xFF) })
        policy.take(1); policy.take(policy.u8()); policy.varint(); policy.take(32)
        val n = policy.varint().toInt()
        val key = String(element(policy.take(32), n, 0))
        val origin = key.substringAfter('/').substringBefore(']').split('/').map { it.removeSuffix("'").toLong() or 0x80000000 }
        return keys.btcAddress(origin.toLongArray() + tail).toByteArray()
    }

    /** A merkleized map by its commitment, keys as hex; the previous transaction (key 00) is not read. */
    private fun map(commitment: ByteArray): Map<String, ByteArray> {
        val r = ByteReader(commitment)
        val n = r.varint().toInt()
        val kroot = r.take(32)
        val vroot = r.take(32)
        return (0 until n).map { Bytes.hex(element(kroot, n, it)) to it }.filter { it.first != "00" }
            .associate { it.first to element(vroot, n, it.second) }
    }

    private fun le(b: ByteArray) = Bytes.readLe64(b.copyOf(8), 0)

    private fun signPsbt(request: ByteArray) {
        val r = ByteReader(request)
        val global = map(r.take(65))
        val inputs = r.varint().toInt() to r.take(32)
        val outputs = r.varint().toInt() to r.take(32)
        val spend = DeviceKeys.Spend(le(global.getValue("02")), le(global.getValue("03")))
        for (i in 0 until inputs.first) {
            val m = map(element(inputs.second, inputs.first, i))
            val origin = m.entries.first { it.key.startsWith("06") }.value
            val path = LongArray((origin.size - 4) / 4) { Bytes.readLe64(origin.copyOfRange(4 + 4 * it, 8 + 4 * it).copyOf(8), 0) }
            spend.ins += DeviceKeys.Spend.In(m.getValue("0e"), le(m.getValue("0f")), le(m.getValue("01")), le(m.getValue("10")), path)
        }
        for (j in 0 until outputs.first) {
            val m = map(element(outputs.second, outputs.first, j))
            spend.outs += le(m.getValue("03")) to m.getValue("04")
        }
        spend.ins.forEachIndexed { i, x ->
            val sig = keys.derSign(spend.sighash(keys, i), x.path) + byteArrayOf(1)
            ask(byteArrayOf(0x10) + Bytes.varint(i) + lv(keys.pub(x.path)) + sig)
        }
    }

    private fun path(r: ByteReader): LongArray = LongArray(r.u8()) { Bytes.readLe64(r.take(4).reversedArray().copyOf(8), 0) }

    private fun lv(b: ByteArray) = byteArrayOf(b.size.toByte()) + b
    private fun ok(b: ByteArray) = b + sw(0x9000)
    private fun sw(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
}
